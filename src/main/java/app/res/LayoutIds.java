/*
 * Gives layout resources field names for inflation, each field copying one R.layout id; most use
 * camel case, and a few keep the snake-case resource name.
 */
package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class LayoutIds {
    public static final int dashboard = R.layout.dashboard;
    public static final int fragmentImageSlide = R.layout.fragment_image_slide;
    public static final int fragmentLogin = R.layout.fragment_login;
    /**
     * fragmentRegister copies R.layout.fragment_forgot, while fragment_register copies
     * R.layout.fragment_register, so the two fields inflate different layouts.
     */
    public static final int fragmentRegister = R.layout.fragment_forgot;
    public static final int fragmentResetPassword = R.layout.fragment_reset_password;
    public static final int fragment_auth_pager = R.layout.fragment_auth_pager;
    public static final int fragment_register = R.layout.fragment_register;
    /**
     * mainLayout copies activity_main and drops the activity prefix, as bookAppointment does,
     * while the activity* fields keep it; check the R.layout name before relying on a field's
     * name.
     */
    public static final int mainLayout = R.layout.activity_main;
    public static final int splash = R.layout.splash;
    public static final int subscriptionDialog = R.layout.subscription_dialog;
    public static final int activityShowBookedAppointments = R.layout.activity_show_booked_appointments;
    public static final int activitySupport = R.layout.activity_support;
    public static final int activityTherapist = R.layout.activity_therapist;
    public static final int activityUpdateProfile = R.layout.activity_update_profile;
    public static final int activityWellnessArticles = R.layout.activity_wellness_articles;
    public static final int addReminderDialog = R.layout.add_reminder_dialog;
    public static final int appointmentItem = R.layout.appointment_item;
    public static final int chatItemLayout = R.layout.chat_item_layout;
    public static final int chatListLayout = R.layout.chat_list_layout;
    public static final int healthAssessmentLayout = R.layout.health_assessment_layout;
    public static final int highlightItem = R.layout.highlight_item;
    public static final int mindfulnessItem = R.layout.mindfulness_item;
    public static final int mindfulnessList = R.layout.mindfulness_list;
    public static final int playerDialog = R.layout.player_dialog;
    public static final int reminders = R.layout.reminders;
    public static final int stringListItem = R.layout.string_list_item;
    public static final int therapistDetails = R.layout.therapist_details;
    public static final int therapistItem = R.layout.therapist_item;
    public static final int ratingDialog = R.layout.rating_dialog;
    /**
     * ReminderListAdapter passes reminderItem both to its ArrayAdapter superclass and to its own
     * inflate call, so this layout must hold the reminderMessage TextView and the reminderDelete
     * view.
     */
    public static final int reminderItem = R.layout.reminder_item;
    public static final int reviewItem = R.layout.review_item;
    public static final int bookAppointment = R.layout.activity_book_appointment;
}
