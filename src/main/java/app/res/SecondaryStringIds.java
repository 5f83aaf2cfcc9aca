/*
 * Maps names to string resource ids, with no methods and no mutable state. The first block writes
 * its ids as integer literals grouped by letter, so those values stay exactly as written whatever
 * the generated R class holds. The fields after it copy R.string entries. Several of those fields
 * copy the same entry, so they are interchangeable aliases, and repointing one alias separates it
 * from its partners without changing the others.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class SecondaryStringIds {
    /**
     * Each uppercase letter has three ids: the bare name and the 0 and 1 suffixes. Within every
     * group the values rise with the suffix, for example idUpperA 2131755099, idUpperA0 2131755372
     * and idUpperA1 2131755565. No literal in the whole block repeats another field's value.
     */
    public static final int idUpperA = 2131755099;
    public static final int idUpperA0 = 2131755372;
    public static final int idUpperA1 = 2131755565;

    public static final int idUpperB = 2131755102;
    public static final int idUpperB0 = 2131755377;
    public static final int idUpperB1 = 2131755576;

    public static final int idUpperC = 2131755104;
    public static final int idUpperC0 = 2131755379;
    public static final int idUpperC1 = 2131755583;

    public static final int idUpperD = 2131755107;
    public static final int idUpperD0 = 2131755380;
    public static final int idUpperD1 = 2131755585;

    public static final int idUpperE = 2131755108;
    public static final int idUpperE0 = 2131755381;
    public static final int idUpperE1 = 2131755586;

    public static final int idUpperF = 2131755110;
    public static final int idUpperF0 = 2131755382;
    public static final int idUpperF1 = 2131755587;

    /**
     * Bare uppercase values are not evenly spaced: idUpperF is 2131755110 but idUpperG is
     * 2131755122, so adding a fixed step to one letter's id does not give the next letter's id.
     */
    public static final int idUpperG = 2131755122;
    public static final int idUpperG0 = 2131755384;
    public static final int idUpperG1 = 2131755588;

    public static final int idUpperH = 2131755125;
    public static final int idUpperH0 = 2131755407;
    public static final int idUpperH1 = 2131755589;

    public static final int idUpperI = 2131755126;
    public static final int idUpperI0 = 2131755411;
    public static final int idUpperI1 = 2131755590;

    public static final int idUpperJ = 2131755128;
    public static final int idUpperJ0 = 2131755477;
    public static final int idUpperJ1 = 2131755591;

    public static final int idUpperK = 2131755129;
    public static final int idUpperK0 = 2131755480;
    public static final int idUpperK1 = 2131755592;

    public static final int idUpperL = 2131755189;
    public static final int idUpperL0 = 2131755482;
    public static final int idUpperL1 = 2131755593;

    public static final int idUpperM = 2131755210;
    public static final int idUpperM0 = 2131755488;
    public static final int idUpperM1 = 2131755594;

    public static final int idUpperN = 2131755212;
    public static final int idUpperN0 = 2131755489;
    public static final int idUpperN1 = 2131755600;

    public static final int idUpperO = 2131755216;
    public static final int idUpperO0 = 2131755491;
    public static final int idUpperO1 = 2131755603;

    public static final int idUpperP = 2131755219;
    public static final int idUpperP0 = 2131755497;
    public static final int idUpperP1 = 2131755605;

    public static final int idUpperQ = 2131755224;
    public static final int idUpperQ0 = 2131755503;
    public static final int idUpperQ1 = 2131755612;

    public static final int idUpperR = 2131755225;
    public static final int idUpperR0 = 2131755505;
    public static final int idUpperR1 = 2131755613;

    public static final int idUpperS = 2131755282;
    public static final int idUpperS0 = 2131755506;
    public static final int idUpperS1 = 2131755614;

    public static final int idUpperT = 2131755285;
    public static final int idUpperT0 = 2131755510;
    public static final int idUpperT1 = 2131755626;

    public static final int idUpperU = 2131755286;
    public static final int idUpperU0 = 2131755511;
    public static final int idUpperU1 = 2131755633;

    public static final int idUpperV = 2131755287;
    public static final int idUpperV0 = 2131755515;
    public static final int idUpperV1 = 2131755635;

    public static final int idUpperW = 2131755289;
    public static final int idUpperW0 = 2131755516;
    public static final int idUpperW1 = 2131755636;

    public static final int idUpperX = 2131755290;
    public static final int idUpperX0 = 2131755517;
    public static final int idUpperX1 = 2131755637;

    public static final int idUpperY = 2131755294;
    public static final int idUpperY0 = 2131755518;
    public static final int idUpperY1 = 2131755639;

    public static final int idUpperZ = 2131755301;
    public static final int idUpperZ0 = 2131755522;
    public static final int idUpperZ1 = 2131755640;

    /**
     * Lowercase letters a through n carry a fourth id with suffix 2. Their bare values are the
     * smallest in the block: idLowerA is 2131755008, and idLowerC through idLowerZ run one apart,
     * from 2131755072 to 2131755095.
     */
    public static final int idLowerA = 2131755008;
    /**
     * The tiers never overlap. Suffix-0 lowercase values (2131755304 to 2131755371) lie above
     * every bare uppercase id (up to 2131755301) and below the suffix-0 uppercase ids (from
     * 2131755372). Suffix 1 follows the same pattern, and the suffix-2 ids sit above everything
     * else.
     */
    public static final int idLowerA0 = 2131755304;
    public static final int idLowerA1 = 2131755523;
    public static final int idLowerA2 = 2131755641;

    public static final int idLowerB = 2131755057;
    public static final int idLowerB0 = 2131755313;
    public static final int idLowerB1 = 2131755524;
    public static final int idLowerB2 = 2131755642;

    public static final int idLowerC = 2131755072;
    public static final int idLowerC0 = 2131755331;
    public static final int idLowerC1 = 2131755525;
    public static final int idLowerC2 = 2131755643;

    public static final int idLowerD = 2131755073;
    public static final int idLowerD0 = 2131755337;
    public static final int idLowerD1 = 2131755526;
    public static final int idLowerD2 = 2131755645;

    public static final int idLowerE = 2131755074;
    public static final int idLowerE0 = 2131755338;
    public static final int idLowerE1 = 2131755527;
    public static final int idLowerE2 = 2131755646;

    public static final int idLowerF = 2131755075;
    public static final int idLowerF0 = 2131755339;
    public static final int idLowerF1 = 2131755528;
    public static final int idLowerF2 = 2131755648;

    public static final int idLowerG = 2131755076;
    public static final int idLowerG0 = 2131755342;
    public static final int idLowerG1 = 2131755529;
    public static final int idLowerG2 = 2131755649;

    public static final int idLowerH = 2131755077;
    public static final int idLowerH0 = 2131755343;
    public static final int idLowerH1 = 2131755530;
    public static final int idLowerH2 = 2131755653;

    public static final int idLowerI = 2131755078;
    public static final int idLowerI0 = 2131755345;
    public static final int idLowerI1 = 2131755531;
    public static final int idLowerI2 = 2131755654;

    public static final int idLowerJ = 2131755079;
    public static final int idLowerJ0 = 2131755346;
    public static final int idLowerJ1 = 2131755532;
    public static final int idLowerJ2 = 2131755655;

    public static final int idLowerK = 2131755080;
    public static final int idLowerK0 = 2131755348;
    public static final int idLowerK1 = 2131755533;
    public static final int idLowerK2 = 2131755656;

    public static final int idLowerL = 2131755081;
    public static final int idLowerL0 = 2131755350;
    public static final int idLowerL1 = 2131755534;
    public static final int idLowerL2 = 2131755659;

    public static final int idLowerM = 2131755082;
    public static final int idLowerM0 = 2131755353;
    public static final int idLowerM1 = 2131755535;
    public static final int idLowerM2 = 2131755665;

    public static final int idLowerN = 2131755083;
    public static final int idLowerN0 = 2131755354;
    public static final int idLowerN1 = 2131755536;
    public static final int idLowerN2 = 2131755666;

    /**
     * From o onward the lowercase groups stop at suffix 1, so there is no idLowerO2 or later
     * suffix-2 field. idLowerN2, at 2131755666, is the largest literal in the class.
     */
    public static final int idLowerO = 2131755084;
    public static final int idLowerO0 = 2131755355;
    public static final int idLowerO1 = 2131755537;

    public static final int idLowerP = 2131755085;
    public static final int idLowerP0 = 2131755356;
    public static final int idLowerP1 = 2131755538;

    public static final int idLowerQ = 2131755086;
    public static final int idLowerQ0 = 2131755359;
    public static final int idLowerQ1 = 2131755539;

    public static final int idLowerR = 2131755087;
    public static final int idLowerR0 = 2131755360;
    public static final int idLowerR1 = 2131755540;

    public static final int idLowerS = 2131755088;
    public static final int idLowerS0 = 2131755362;
    public static final int idLowerS1 = 2131755541;

    public static final int idLowerT = 2131755089;
    public static final int idLowerT0 = 2131755363;
    public static final int idLowerT1 = 2131755542;

    public static final int idLowerU = 2131755090;
    public static final int idLowerU0 = 2131755364;
    public static final int idLowerU1 = 2131755543;

    public static final int idLowerV = 2131755091;
    public static final int idLowerV0 = 2131755365;
    public static final int idLowerV1 = 2131755544;

    public static final int idLowerW = 2131755092;
    public static final int idLowerW0 = 2131755368;
    public static final int idLowerW1 = 2131755545;

    public static final int idLowerX = 2131755093;
    public static final int idLowerX0 = 2131755369;
    public static final int idLowerX1 = 2131755546;

    public static final int idLowerY = 2131755094;
    public static final int idLowerY0 = 2131755370;
    /**
     * Lowercase suffix-1 values run one apart from a to x (2131755523 to 2131755546), then y and z
     * jump to 2131755556 and 2131755558.
     */
    public static final int idLowerY1 = 2131755556;

    public static final int idLowerZ = 2131755095;
    public static final int idLowerZ0 = 2131755371;
    public static final int idLowerZ1 = 2131755558;
    /**
     * Copies the same R.string entry as platinumRoleMessage below, so both fields hold one id and
     * resolve to the same text; the name here does not select a different resource.
     */
    public static final int accessBlockedMessage = R.string.platinumRoleMessage;
    /**
     * From here on each field copies a generated R.string constant instead of a literal, so
     * renaming or removing the resource makes this class fail to compile rather than leaving a
     * stale number.
     */
    public static final int codeRequired = R.string.codeRequired;
    public static final int counselor_app_url = R.string.counselor_app_url;
    /**
     * credentialsPrefs, credentialsPrefsName, homePrefsName and userPreferencesName all copy
     * R.string.credentialsPrefs, so resolving any of these names yields the same text.
     */
    public static final int credentialsPrefs = R.string.credentialsPrefs;
    public static final int credentialsPrefsName = R.string.credentialsPrefs;
    /**
     * defaultRole and default_role are aliases of one entry.
     */
    public static final int defaultRole = R.string.defaultRole;
    public static final int default_role = R.string.defaultRole;
    public static final int deleteAccountMessage = R.string.deleteAccountMessage;
    public static final int deleteAccountTitle = R.string.deleteAccountTitle;
    /**
     * The email messages come from three separate sets of entries: emailInvalid and emailRequired
     * here, error_email_invalid and error_email_required below, and invalidEmailError and
     * emailRequiredError further down. Editing one resource changes only the fields that copy it.
     */
    public static final int emailContainsSpace = R.string.emailContainsSpace;
    public static final int emailInvalid = R.string.emailInvalid;
    public static final int emailRequired = R.string.emailRequired;
    /**
     * errorReportUrl shares its entry with errorLogUrl further down.
     */
    public static final int errorReportUrl = R.string.errorReportUrl;
    public static final int error_email_invalid = R.string.error_email_invalid;
    public static final int error_email_required = R.string.error_email_required;
    public static final int error_password_invalid = R.string.error_password_invalid;
    /**
     * error_username_required and usernameRequired copy different entries despite their similar
     * names.
     */
    public static final int error_username_required = R.string.error_username_required;
    /**
     * fragmentExtraKey and nextFragmentValue copy display_login_message and display_login. The
     * logoutExtraKey/logoutExtraValue and mainExtraKey/mainExtraLogoutValue pairs copy the same
     * two entries, so all three pairs hold identical ids and match one another only while they
     * keep pointing there.
     */
    public static final int fragmentExtraKey = R.string.display_login_message;
    /**
     * languagePrefs, languagePrefsName and preferencesFileName all resolve to
     * R.string.preferencesFileName.
     */
    public static final int languagePrefs = R.string.preferencesFileName;
    public static final int languagePrefsName = R.string.preferencesFileName;
    public static final int leadingSpace = R.string.leadingSpace;
    public static final int logTag = R.string.logTag;
    public static final int loginUrl = R.string.loginUrl;
    public static final int nextFragmentValue = R.string.display_login;
    public static final int noNetworkMessage = R.string.noNetworkMessage;
    public static final int okButton = R.string.okButton;
    public static final int passwordMismatch = R.string.passwordMismatch;
    /**
     * passwordTooShort and passwordLengthError below are distinct entries, so their texts can
     * differ.
     */
    public static final int passwordTooShort = R.string.passwordTooShort;
    public static final int platinumRoleMessage = R.string.platinumRoleMessage;
    public static final int preferencesFileName = R.string.preferencesFileName;
    /**
     * registerUrl and register_url copy two different R entries, so they can hold different URLs,
     * and changing one leaves the other as it is.
     */
    public static final int registerUrl = R.string.registerUrl;
    public static final int register_network_error = R.string.register_network_error;
    public static final int register_url = R.string.register_url;
    public static final int resetPasswordUrl = R.string.resetPasswordUrl;
    public static final int serviceError = R.string.serviceError;
    /**
     * sessionPrefsName and sessionPreferencesName share one entry, while notificationPrefsName and
     * settingsPreferencesName each have their own.
     */
    public static final int sessionPrefsName = R.string.sessionPrefsName;
    public static final int subscribeButtonText = R.string.subscribeButtonText;
    public static final int subscriptionDialogTitle = R.string.subscriptionDialogTitle;
    public static final int subscriptionError = R.string.subscriptionError;
    public static final int usernameRequired = R.string.usernameRequired;
    public static final int verifyPurchaseUrl = R.string.verifyPurchaseUrl;
    public static final int welcome = R.string.welcome;
    public static final int addressRequired = R.string.addressRequired;
    public static final int ageRequired = R.string.ageRequired;
    public static final int albumsUrl = R.string.albumsUrl;
    public static final int allergiesRequired = R.string.allergiesRequired;
    public static final int chatListUrl = R.string.chatListUrl;
    public static final int closeLabel = R.string.closeLabel;
    public static final int connectionErrorMessage = R.string.connectionErrorMessage;
    public static final int deleteAccountUrl = R.string.deleteAccountUrl;
    public static final int educationRequired = R.string.educationRequired;
    public static final int emailRequiredError = R.string.emailRequiredError;
    public static final int errorLogUrl = R.string.errorReportUrl;
    public static final int errorMessage = R.string.errorMessage;
    public static final int fileNotFoundMessage = R.string.fileNotFoundMessage;
    public static final int fileSaveErrorMessage = R.string.fileSaveErrorMessage;
    public static final int fileSavedMessage = R.string.fileSavedMessage;
    public static final int healthAssessmentUrl = R.string.healthAssessmentUrl;
    /**
     * Resolves to the credentialsPrefs entry above, not to a separate entry of its own.
     */
    public static final int homePrefsName = R.string.credentialsPrefs;
    public static final int illnessesRequired = R.string.illnessesRequired;
    /**
     * Typed as R.string despite its name, so it identifies a string resource and is read as text.
     */
    public static final int integerValue = R.string.integerValue;
    public static final int invalidEmailError = R.string.invalidEmailError;
    public static final int logoutExtraKey = R.string.display_login_message;
    public static final int logoutExtraValue = R.string.display_login;
    public static final int logoutMessage = R.string.logoutMessage;
    public static final int logoutTitle = R.string.logoutTitle;
    public static final int mainExtraKey = R.string.display_login_message;
    public static final int mainExtraLogoutValue = R.string.display_login;
    public static final int nameLeadingSpaceError = R.string.nameLeadingSpaceError;
    public static final int nameRequiredError = R.string.nameRequiredError;
    public static final int notificationPrefsName = R.string.notificationPrefsName;
    public static final int occupationRequired = R.string.occupationRequired;
    public static final int passwordLengthError = R.string.passwordLengthError;
    public static final int phoneInvalid = R.string.phoneInvalid;
    public static final int phoneRequired = R.string.phoneRequired;
    public static final int playDialogMessage = R.string.playDialogMessage;
    public static final int playDialogTitle = R.string.playDialogTitle;
    public static final int playErrorMessage = R.string.playErrorMessage;
    public static final int preferencesUrl = R.string.preferencesUrl;
    public static final int profileUpdateFailed = R.string.profileUpdateFailed;
    public static final int profileUpdated = R.string.profileUpdated;
    public static final int profileUrl = R.string.profileUrl;
    public static final int ratingFailed = R.string.ratingFailed;
    public static final int ratingSubmitted = R.string.ratingSubmitted;
    public static final int reloadingMessage = R.string.reloadingMessage;
    public static final int remindersUrl = R.string.remindersUrl;
    public static final int reviews = R.string.reviews;
    public static final int reviewsUrl = R.string.reviewsUrl;
    /**
     * Alias of sessionPrefsName.
     */
    public static final int sessionPreferencesName = R.string.sessionPrefsName;
    public static final int settingsPreferencesName = R.string.settingsPreferencesName;
    public static final int settingsSavedMessage = R.string.settingsSavedMessage;
    public static final int settingsUrl = R.string.settingsUrl;
    /**
     * statusRead, statusUnread and statusUnavailable at the end of the class are three separate
     * entries.
     */
    public static final int statusRead = R.string.statusRead;
    public static final int statusUnread = R.string.statusUnread;
    public static final int supportChatUrl = R.string.supportChatUrl;
    public static final int themeChangeMessage = R.string.themeChangeMessage;
    public static final int themeChangeTitle = R.string.themeChangeTitle;
    public static final int therapistApiUrl = R.string.therapistApiUrl;
    public static final int therapistDetailsUrl = R.string.therapistDetailsUrl;
    public static final int therapistImageUrl = R.string.therapistImageUrl;
    public static final int updateFailedMessage = R.string.updateFailedMessage;
    public static final int updateSuccessMessage = R.string.updateSuccessMessage;
    /**
     * Also resolves to credentialsPrefs, the fourth name for that entry.
     */
    public static final int userPreferencesName = R.string.credentialsPrefs;
    public static final int wellnessArticlesUrl = R.string.wellnessArticlesUrl;
    /**
     * appointmentBookFailed and appointmentBooked copy separate entries, one for each outcome.
     */
    public static final int appointmentBookFailed = R.string.appointmentBookFailed;
    public static final int appointmentBooked = R.string.appointmentBooked;
    public static final int statusUnavailable = R.string.statusUnavailable;
}
