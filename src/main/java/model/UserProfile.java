/*
 * Immutable client profile filled by one constructor call; every detail except marital status is
 * kept as a string, and each getter returns the stored value unchanged.
 */
package model;

/** A client's profile as a counsellor sees it. */
public class UserProfile {
    private final String name;
    private final String address;
    /**
     * Kept as text, so comparing or sorting clients by age needs parsing first.
     */
    private final String age;
    private final String username;
    private final String allergies;
    private final String education;
    private final String occupation;
    private final String gender;
    private final String illnesses;
    /**
     * The only primitive field, so unlike the string details it can never be null.
     */
    private final boolean married;

    /**
     * The ten arguments are positional and nine share the String type, so swapping two of them
     * still compiles; callers must keep this exact order.
     */
    public UserProfile(String name, String address, String age, String username, String allergies, String education, String occupation, String gender, String illnesses, boolean married) {
        this.name = name;
        this.address = address;
        this.age = age;
        this.username = username;
        this.allergies = allergies;
        this.education = education;
        this.occupation = occupation;
        this.gender = gender;
        this.illnesses = illnesses;
        this.married = married;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAge() {
        return age;
    }

    public String getUsername() {
        return username;
    }

    public String getAllergies() {
        return allergies;
    }

    public String getEducation() {
        return education;
    }

    public String getOccupation() {
        return occupation;
    }

    public String getGender() {
        return gender;
    }

    public String getIllnesses() {
        return illnesses;
    }

    public boolean isMarried() {
        return married;
    }
}
