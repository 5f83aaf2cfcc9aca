package model;

/**
 * A counsellor of the list. The fixed texts the list passes fill the title and the rate; online
 * is the server's "active" text ("true" when online), as the screens read it from an extra.
 */
public class TherapistItem {
    private final String name;
    private final String title;
    private final String rate;
    private final String username;
    private final String online;
    private final String verified;
    private final int experience;
    private final String qualification;

    public TherapistItem(String name, String title, String rate, String nextDays, String nextTime, String username,
                         String online, String verified, int experience, String qualification, boolean listed) {
        this.name = name;
        this.title = title;
        this.rate = rate;
        this.username = username;
        this.online = online;
        this.verified = verified;
        this.experience = experience;
        this.qualification = qualification;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public String isOnline() {
        return online;
    }

    public String getVerified() {
        return verified;
    }

    public String getRate() {
        return rate;
    }

    /** Years of experience, shown in the bracket after the rate. */
    public int getReviewCount() {
        return experience;
    }

    /** The counsellor's title and qualification. */
    public String getLocation() {
        return title + ", " + qualification;
    }
}
