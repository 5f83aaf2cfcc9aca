/*
 * Immutable bundle of client filter choices, filled entirely by the constructor; gender, allergies
 * and illnesses are plain strings and the age ranges a list of strings.
 */
package model;

/** The active-client filter: gender, marital status, allergies, illnesses and age ranges. */
public class FilterCriteria {
    private final String gender;
    /**
     * married and marriedSelected are two independent flags; nothing in this class links one to
     * the other, so a reader must check both.
     */
    private final boolean married;
    private final String allergies;
    private final String illnesses;
    private final java.util.List<String> ageRanges;
    private final boolean marriedSelected;

    public FilterCriteria(String gender, boolean married, String allergies, String illnesses, java.util.List<String> ageRanges, boolean marriedSelected) {
        this.gender = gender;
        this.married = married;
        this.allergies = allergies;
        this.illnesses = illnesses;
        // Keeps the caller's list itself, not a copy.
        this.ageRanges = ageRanges;
        this.marriedSelected = marriedSelected;
    }

    public String getGender() {
        return gender;
    }

    public boolean isMarried() {
        return married;
    }

    public String getAllergies() {
        return allergies;
    }

    public String getIllnesses() {
        return illnesses;
    }

    public java.util.List<String> getAgeRanges() {
        return ageRanges;
    }

    public boolean isMarriedSelected() {
        return marriedSelected;
    }
}
