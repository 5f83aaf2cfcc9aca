/*
 * Mirrors view resource ids used by list, navigation and menu code as constants; every name but
 * one copies its resource's name.
 */
package res;

import com.briletro.amber.R;

/**
 * Resource id constants.
 */
public final class ViewIds {
    public static final int appointmentList = R.id.appointmentList;
    public static final int backImage = R.id.backImage;
    /**
     * The one field whose name differs from its resource: bottomNavigation points at the id named
     * navigation, which is the name to search for in layouts.
     */
    public static final int bottomNavigation = R.id.navigation;
    public static final int dayRecycler = R.id.dayRecycler;
    public static final int loadingLayout = R.id.loadingLayout;
    public static final int menuCancelAppointment = R.id.menuCancelAppointment;
    public static final int menuJoinCall = R.id.menuJoinCall;
    public static final int menuTherapists = R.id.menuTherapists;
    public static final int monthRecycler = R.id.monthRecycler;
    public static final int navAppointments = R.id.navAppointments;
    public static final int navChat = R.id.navChat;
    public static final int navDashboard = R.id.navDashboard;
    public static final int navProfile = R.id.navProfile;
    public static final int navTherapists = R.id.navTherapists;
    public static final int remindersImage = R.id.remindersImage;
    public static final int therapistList = R.id.therapistList;
}
