package app.res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class LayoutIds {
    public static final int dashboard = R.layout.dashboard;
    public static final int fragmentImageSlide = R.layout.fragment_image_slide;
    public static final int fragmentLogin = R.layout.fragment_login;
    public static final int fragmentRegister = R.layout.fragment_forgot;
    public static final int fragmentResetPassword = R.layout.fragment_reset_password;
    public static final int fragment_auth_pager = R.layout.fragment_auth_pager;
    public static final int fragment_register = R.layout.fragment_register;
    public static final int mainLayout = R.layout.activity_main;
    public static final int splash = R.layout.splash;
    public static final int subscriptionDialog = R.layout.subscription_dialog;
}
