package model;

/**
 * The account's tier, from the role the server gives: "gold" is a subscribed client,
 * "platinum" a counsellor; any other role is FREE.
 */
public enum AccountTier {
    FREE, GOLD, PLATINUM;

    public static AccountTier fromString(String role) {
        for (AccountTier tier : values()) {
            if (tier.name().equalsIgnoreCase(role)) {
                return tier;
            }
        }
        return FREE;
    }
}
