/*
 * Names view ids in two sets: idUpper* and idLower* groups whose values are written out as
 * numbers, then fields that copy entries from R.id. The numbered values fall into seven bands that
 * do not overlap. In rising order these are lower base, upper base, lower 0, upper 0, lower 1,
 * upper 1 and lower 2, and values rise from A to Z within each band, so all of them differ. Three
 * pairs of R.id fields copy the same entry under two names.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class SecondaryViewIds {
    /**
     * Every field here is a compile-time constant, so javac copies its value into each class that
     * reads it. After changing a value, recompile every caller, or callers keep the old number. As
     * constants, these fields can serve as switch case labels, which requires that no two fields
     * in this class share a value.
     */
    public static final int idUpperA = 2131296426;
    /**
     * The upper suffix-0 band runs from idUpperA0 at 2131296739 to idUpperZ0 at 2131296944; it
     * opens just past idLowerZ0 at 2131296737, which leaves 2131296738 as the only free value
     * between the lower 0 and upper 0 bands.
     */
    public static final int idUpperA0 = 2131296739;
    /**
     * The upper suffix-1 band runs from 2131297007 here to idUpperZ1 at 2131297227, with six free
     * values below it, after idLowerZ1 at 2131297000, and two free values above it, before
     * idLowerA2 at 2131297230.
     */
    public static final int idUpperA1 = 2131297007;

    /**
     * idUpperB at 2131296427 is one above idUpperA, so no value fits between them; the next gap,
     * up to idUpperC at 2131296437, leaves nine free values, 2131296428 through 2131296436.
     */
    public static final int idUpperB = 2131296427;
    public static final int idUpperB0 = 2131296740;
    public static final int idUpperB1 = 2131297008;

    public static final int idUpperC = 2131296437;
    public static final int idUpperC0 = 2131296756;
    public static final int idUpperC1 = 2131297036;

    public static final int idUpperD = 2131296439;
    public static final int idUpperD0 = 2131296766;
    public static final int idUpperD1 = 2131297037;

    /**
     * Several neighbours are one apart, as idUpperD at 2131296439 and idUpperE at 2131296440, so a
     * letter group placed between them cannot take a base value inside this band.
     */
    public static final int idUpperE = 2131296440;
    public static final int idUpperE0 = 2131296777;
    public static final int idUpperE1 = 2131297041;

    public static final int idUpperF = 2131296443;
    public static final int idUpperF0 = 2131296778;
    public static final int idUpperF1 = 2131297045;

    public static final int idUpperG = 2131296444;
    public static final int idUpperG0 = 2131296780;
    public static final int idUpperG1 = 2131297046;

    public static final int idUpperH = 2131296448;
    public static final int idUpperH0 = 2131296781;
    public static final int idUpperH1 = 2131297047;

    /**
     * From idUpperH at 2131296448 to idUpperI at 2131296469 the step is 21, and from idUpperK at
     * 2131296481 to idUpperL at 2131296503 it is 22.
     */
    public static final int idUpperI = 2131296469;
    public static final int idUpperI0 = 2131296782;
    public static final int idUpperI1 = 2131297049;

    public static final int idUpperJ = 2131296480;
    public static final int idUpperJ0 = 2131296784;
    public static final int idUpperJ1 = 2131297050;

    public static final int idUpperK = 2131296481;
    public static final int idUpperK0 = 2131296787;
    public static final int idUpperK1 = 2131297051;

    public static final int idUpperL = 2131296503;
    public static final int idUpperL0 = 2131296788;
    public static final int idUpperL1 = 2131297052;

    public static final int idUpperM = 2131296505;
    public static final int idUpperM0 = 2131296789;
    public static final int idUpperM1 = 2131297054;

    public static final int idUpperN = 2131296508;
    public static final int idUpperN0 = 2131296812;
    public static final int idUpperN1 = 2131297056;

    public static final int idUpperO = 2131296509;
    public static final int idUpperO0 = 2131296825;
    public static final int idUpperO1 = 2131297072;

    public static final int idUpperP = 2131296510;
    /**
     * idUpperO0 at 2131296825 to idUpperP0 at 2131296897 is the widest step in the upper suffix-0
     * band, 72, leaving 71 free values.
     */
    public static final int idUpperP0 = 2131296897;
    public static final int idUpperP1 = 2131297073;

    public static final int idUpperQ = 2131296513;
    public static final int idUpperQ0 = 2131296898;
    public static final int idUpperQ1 = 2131297099;

    public static final int idUpperR = 2131296514;
    public static final int idUpperR0 = 2131296903;
    public static final int idUpperR1 = 2131297147;

    public static final int idUpperS = 2131296516;
    public static final int idUpperS0 = 2131296904;
    /**
     * The step from idUpperR1 at 2131297147 to idUpperS1 at 2131297205 is 58, the widest in the
     * upper suffix-1 band; the step before it, from idUpperQ1 at 2131297099, is 48.
     */
    public static final int idUpperS1 = 2131297205;

    public static final int idUpperT = 2131296523;
    public static final int idUpperT0 = 2131296906;
    public static final int idUpperT1 = 2131297214;

    public static final int idUpperU = 2131296524;
    public static final int idUpperU0 = 2131296907;
    public static final int idUpperU1 = 2131297216;

    public static final int idUpperV = 2131296526;
    public static final int idUpperV0 = 2131296912;
    public static final int idUpperV1 = 2131297219;

    /**
     * idUpperV at 2131296526 to idUpperW at 2131296560 is the widest step in the upper base band,
     * 34, leaving 33 free values; the band's other steps are at most 22.
     */
    public static final int idUpperW = 2131296560;
    public static final int idUpperW0 = 2131296918;
    public static final int idUpperW1 = 2131297221;

    public static final int idUpperX = 2131296561;
    public static final int idUpperX0 = 2131296919;
    public static final int idUpperX1 = 2131297225;

    public static final int idUpperY = 2131296562;
    public static final int idUpperY0 = 2131296943;
    public static final int idUpperY1 = 2131297226;

    /**
     * idUpperZ at 2131296572 closes the upper base band, below idLowerA0 at 2131296583, which
     * opens the next band.
     */
    public static final int idUpperZ = 2131296572;
    /**
     * idUpperZ0 at 2131296944 is directly below idLowerA1 at 2131296945, so no value fits between
     * the upper 0 and lower 1 bands, and a new value for either band has to go inside that band.
     */
    public static final int idUpperZ0 = 2131296944;
    /**
     * idUpperZ1 at 2131297227 is the highest upper-case value.
     */
    public static final int idUpperZ1 = 2131297227;

    /**
     * Lower-case groups carry three suffixed variants (0, 1 and 2), while upper-case groups carry
     * two. Within a group the values rise with the suffix. For example: idLowerA 2131296263,
     * idLowerA0 2131296583, idLowerA1 2131296945, idLowerA2 2131297230.
     */
    public static final int idLowerA = 2131296263;
    /**
     * The lower suffix-0 band runs from 2131296583 here to idLowerZ0 at 2131296737; the ten values
     * 2131296573 through 2131296582 lie free between it and idUpperZ.
     */
    public static final int idLowerA0 = 2131296583;
    /**
     * The lower suffix-1 band runs from here to idLowerZ1 at 2131297000, a span of 56 values
     * holding 26 ids.
     */
    public static final int idLowerA1 = 2131296945;
    /**
     * The lower suffix-2 band, from 2131297230 here to idLowerZ2 at 2131297300, holds the highest
     * numbered values in the class.
     */
    public static final int idLowerA2 = 2131297230;

    public static final int idLowerB = 2131296264;
    public static final int idLowerB0 = 2131296584;
    public static final int idLowerB1 = 2131296948;
    public static final int idLowerB2 = 2131297236;

    public static final int idLowerC = 2131296265;
    /**
     * idLowerB0 at 2131296584 to idLowerC0 at 2131296616 is a step of 32, while the base values of
     * these two groups, 2131296264 and 2131296265, are adjacent.
     */
    public static final int idLowerC0 = 2131296616;
    public static final int idLowerC1 = 2131296950;
    public static final int idLowerC2 = 2131297239;

    public static final int idLowerD = 2131296268;
    public static final int idLowerD0 = 2131296618;
    public static final int idLowerD1 = 2131296960;
    public static final int idLowerD2 = 2131297240;

    public static final int idLowerE = 2131296269;
    public static final int idLowerE0 = 2131296619;
    public static final int idLowerE1 = 2131296961;
    public static final int idLowerE2 = 2131297241;

    public static final int idLowerF = 2131296271;
    public static final int idLowerF0 = 2131296620;
    public static final int idLowerF1 = 2131296962;
    public static final int idLowerF2 = 2131297243;

    public static final int idLowerG = 2131296273;
    public static final int idLowerG0 = 2131296621;
    public static final int idLowerG1 = 2131296963;
    public static final int idLowerG2 = 2131297244;

    public static final int idLowerH = 2131296274;
    public static final int idLowerH0 = 2131296623;
    public static final int idLowerH1 = 2131296966;
    public static final int idLowerH2 = 2131297249;

    public static final int idLowerI = 2131296276;
    public static final int idLowerI0 = 2131296637;
    public static final int idLowerI1 = 2131296967;
    public static final int idLowerI2 = 2131297250;

    public static final int idLowerJ = 2131296277;
    public static final int idLowerJ0 = 2131296643;
    public static final int idLowerJ1 = 2131296975;
    public static final int idLowerJ2 = 2131297252;

    public static final int idLowerK = 2131296278;
    public static final int idLowerK0 = 2131296653;
    public static final int idLowerK1 = 2131296976;
    public static final int idLowerK2 = 2131297259;

    /**
     * From idLowerK at 2131296278 to idLowerL at 2131296297 the lower base band skips 18 values.
     */
    public static final int idLowerL = 2131296297;
    public static final int idLowerL0 = 2131296657;
    public static final int idLowerL1 = 2131296978;
    public static final int idLowerL2 = 2131297261;

    public static final int idLowerM = 2131296298;
    public static final int idLowerM0 = 2131296660;
    public static final int idLowerM1 = 2131296979;
    public static final int idLowerM2 = 2131297262;

    public static final int idLowerN = 2131296299;
    public static final int idLowerN0 = 2131296667;
    public static final int idLowerN1 = 2131296981;
    public static final int idLowerN2 = 2131297263;

    public static final int idLowerO = 2131296302;
    public static final int idLowerO0 = 2131296668;
    public static final int idLowerO1 = 2131296982;
    public static final int idLowerO2 = 2131297264;

    public static final int idLowerP = 2131296303;
    public static final int idLowerP0 = 2131296670;
    public static final int idLowerP1 = 2131296983;
    public static final int idLowerP2 = 2131297265;

    public static final int idLowerQ = 2131296305;
    public static final int idLowerQ0 = 2131296675;
    public static final int idLowerQ1 = 2131296984;
    public static final int idLowerQ2 = 2131297266;

    public static final int idLowerR = 2131296307;
    public static final int idLowerR0 = 2131296677;
    public static final int idLowerR1 = 2131296985;
    public static final int idLowerR2 = 2131297275;

    public static final int idLowerS = 2131296308;
    public static final int idLowerS0 = 2131296682;
    public static final int idLowerS1 = 2131296986;
    public static final int idLowerS2 = 2131297280;

    public static final int idLowerT = 2131296310;
    public static final int idLowerT0 = 2131296703;
    public static final int idLowerT1 = 2131296987;
    public static final int idLowerT2 = 2131297281;

    public static final int idLowerU = 2131296311;
    public static final int idLowerU0 = 2131296704;
    public static final int idLowerU1 = 2131296988;
    public static final int idLowerU2 = 2131297282;

    public static final int idLowerV = 2131296312;
    public static final int idLowerV0 = 2131296709;
    public static final int idLowerV1 = 2131296989;
    public static final int idLowerV2 = 2131297283;

    /**
     * idLowerW at 2131296415 is 103 above idLowerV at 2131296312, the widest step in the lower
     * base band, leaving 102 free values; the band's other steps are at most 19.
     */
    public static final int idLowerW = 2131296415;
    public static final int idLowerW0 = 2131296732;
    public static final int idLowerW1 = 2131296990;
    public static final int idLowerW2 = 2131297284;

    public static final int idLowerX = 2131296422;
    public static final int idLowerX0 = 2131296733;
    public static final int idLowerX1 = 2131296991;
    public static final int idLowerX2 = 2131297286;

    public static final int idLowerY = 2131296423;
    public static final int idLowerY0 = 2131296735;
    public static final int idLowerY1 = 2131296993;
    public static final int idLowerY2 = 2131297290;

    /**
     * idLowerZ at 2131296424 and idUpperA at 2131296426 are the closest values across two bands,
     * so a base value placed between them must avoid both.
     */
    public static final int idLowerZ = 2131296424;
    public static final int idLowerZ0 = 2131296737;
    /**
     * idLowerZ1 at 2131297000 closes the lower suffix-1 band; the upper suffix-1 band starts seven
     * higher, at idUpperA1.
     */
    public static final int idLowerZ1 = 2131297000;
    /**
     * idLowerZ2 at 2131297300 is the largest numbered value here and sits 16186347 below
     * Integer.MAX_VALUE, 2147483647, so every numbered value fits in an int.
     */
    public static final int idLowerZ2 = 2131297300;
    /**
     * authPager and viewPager both copy R.id.horizontalViewPager, so they find the same view; two
     * case labels of one switch cannot share a value, so only one of the two can label a case.
     */
    public static final int authPager = R.id.horizontalViewPager;
    /**
     * auth_pager and slidePager both copy R.id.auth_pager, so the same single-case-label rule
     * holds for this pair.
     */
    public static final int auth_pager = R.id.auth_pager;
    public static final int bottomNavigation = R.id.navigation;
    public static final int counselor_link = R.id.counselor_link;
    public static final int errorMessage = R.id.errorMessage;
    public static final int loginButton = R.id.loginButton;
    public static final int loginError = R.id.loginError;
    public static final int loginPassword = R.id.loginPassword;
    public static final int loginPasswordLayout = R.id.loginPasswordLayout;
    public static final int loginUsername = R.id.loginUsername;
    public static final int loginUsernameLayout = R.id.loginUsernameLayout;
    public static final int progressLayout = R.id.progressLayout;
    /**
     * registerEmail and register_email copy two different R.id entries, and so do registerUsername
     * and register_username; the camel-case and underscore spellings reach different views and are
     * not interchangeable.
     */
    public static final int registerEmail = R.id.registerEmail;
    public static final int registerEmailLayout = R.id.registerEmailLayout;
    public static final int registerUsername = R.id.registerUsername;
    public static final int registerUsernameLayout = R.id.registerUsernameLayout;
    public static final int register_button = R.id.register_button;
    public static final int register_email = R.id.register_email;
    public static final int register_email_layout = R.id.register_email_layout;
    public static final int register_error = R.id.register_error;
    public static final int register_password = R.id.register_password;
    public static final int register_password_layout = R.id.register_password_layout;
    public static final int register_progress = R.id.register_progress;
    public static final int register_username = R.id.register_username;
    public static final int register_username_layout = R.id.register_username_layout;
    public static final int rememberMe = R.id.rememberMe;
    public static final int resetCode = R.id.resetCode;
    public static final int resetCodeLayout = R.id.resetCodeLayout;
    public static final int resetConfirmPassword = R.id.resetConfirmPassword;
    public static final int resetConfirmPasswordLayout = R.id.resetConfirmPasswordLayout;
    public static final int resetError = R.id.resetError;
    public static final int resetNewPassword = R.id.resetNewPassword;
    public static final int resetNewPasswordLayout = R.id.resetNewPasswordLayout;
    public static final int slideImage = R.id.slideImage;
    public static final int slidePager = R.id.auth_pager;
    public static final int submitButton = R.id.submitButton;
    public static final int viewPager = R.id.horizontalViewPager;
    public static final int welcomeText = R.id.welcomeText;
    public static final int addButton = R.id.addButton;
    public static final int addChatButton = R.id.addChatButton;
    public static final int addressInput = R.id.addressInput;
    public static final int addressLayout = R.id.addressLayout;
    public static final int ageInput = R.id.ageInput;
    public static final int ageLayout = R.id.ageLayout;
    public static final int allergiesInput = R.id.allergiesInput;
    public static final int allergiesLayout = R.id.allergiesLayout;
    public static final int articlesWebView = R.id.articlesWebView;
    public static final int attachButton = R.id.attachButton;
    public static final int avatarImage = R.id.avatarImage;
    public static final int averageRatingText = R.id.averageRatingText;
    public static final int backButton = R.id.backButton;
    public static final int bookAppointmentButton = R.id.bookAppointmentButton;
    public static final int chatListView = R.id.chatListView;
    public static final int darkThemeButton = R.id.darkThemeButton;
    public static final int dateFormatGroup = R.id.dateFormatGroup;
    public static final int dayMonthButton = R.id.dayMonthButton;
    public static final int deleteAccountText = R.id.deleteAccountText;
    public static final int descriptionInput = R.id.descriptionInput;
    public static final int educationInput = R.id.educationInput;
    public static final int educationLayout = R.id.educationLayout;
    public static final int emailInput = R.id.emailInput;
    public static final int emailLayout = R.id.emailLayout;
    public static final int emptyNote = R.id.emptyNote;
    public static final int fullscreenButton = R.id.fullscreenButton;
    public static final int fullscreenIcon = R.id.fullscreenIcon;
    public static final int genderSpinner = R.id.genderSpinner;
    public static final int healthAssessmentWebView = R.id.healthAssessmentWebView;
    public static final int illnessesInput = R.id.illnessesInput;
    public static final int illnessesLayout = R.id.illnessesLayout;
    public static final int lightThemeButton = R.id.lightThemeButton;
    public static final int loadingFrame = R.id.loadingFrame;
    public static final int loadingOverlay = R.id.loadingOverlay;
    public static final int logoutButton = R.id.logoutButton;
    public static final int marriedSpinner = R.id.marriedSpinner;
    public static final int mediaRouteButton = R.id.mediaRouteButton;
    public static final int menuReminders = R.id.menuReminders;
    public static final int messageInput = R.id.messageInput;
    public static final int messageText = R.id.messageText;
    public static final int mindfulnessRecycler = R.id.mindfulnessRecycler;
    public static final int monthDayButton = R.id.monthDayButton;
    public static final int nameInput = R.id.nameInput;
    public static final int nameLayout = R.id.nameLayout;
    public static final int navAppointments = R.id.navAppointments;
    public static final int navChat = R.id.navChat;
    /**
     * navChats copies R.id.navChat, the same entry as navChat, so only one of the two can label a
     * switch case.
     */
    public static final int navChats = R.id.navChat;
    public static final int navDashboard = R.id.navDashboard;
    public static final int navProfile = R.id.navProfile;
    public static final int navTherapists = R.id.navTherapists;
    public static final int newPasswordInput = R.id.newPasswordInput;
    public static final int newPasswordLayout = R.id.newPasswordLayout;
    public static final int occupationInput = R.id.occupationInput;
    public static final int occupationLayout = R.id.occupationLayout;
    public static final int oldPasswordInput = R.id.oldPasswordInput;
    public static final int oldPasswordLayout = R.id.oldPasswordLayout;
    public static final int onlineStatus = R.id.onlineStatus;
    public static final int onlineStatusText = R.id.onlineStatusText;
    public static final int participantNameText = R.id.participantNameText;
    public static final int phoneInput = R.id.phoneInput;
    public static final int phoneLayout = R.id.phoneLayout;
    public static final int playerContainer = R.id.playerContainer;
    public static final int playerControlView = R.id.playerControlView;
    public static final int playerView = R.id.playerView;
    public static final int profilePhoto = R.id.profilePhoto;
    public static final int rateButton = R.id.rateButton;
    public static final int ratingError = R.id.ratingError;
    public static final int remindAtText = R.id.remindAtText;
    public static final int remindersList = R.id.remindersList;
    public static final int reviewsList = R.id.reviewsList;
    public static final int saveButton = R.id.saveButton;
    public static final int statusLayout = R.id.statusLayout;
    public static final int statusMessage = R.id.statusMessage;
    public static final int statusPanel = R.id.statusPanel;
    /**
     * statusText copies R.id.updateProfileMessage, so findViewById with it returns the view
     * carrying that id.
     */
    public static final int statusText = R.id.updateProfileMessage;
    public static final int themeGroup = R.id.themeGroup;
    public static final int therapistExperience = R.id.therapistExperience;
    public static final int therapistLocation = R.id.therapistLocation;
    public static final int therapistName = R.id.therapistName;
    public static final int therapistPhoto = R.id.therapistPhoto;
    public static final int titleInput = R.id.titleInput;
    public static final int openHealthAssessment = R.id.openHealthAssessment;
    public static final int openReminders = R.id.openReminders;
    public static final int openSettings = R.id.openSettings;
    public static final int openWellnessArticles = R.id.openWellnessArticles;
    public static final int openMindfulness = R.id.openMindfulness;
    public static final int expiredMessage = R.id.expiredMessage;
    public static final int subscribeButton = R.id.subscribeButton;
}
