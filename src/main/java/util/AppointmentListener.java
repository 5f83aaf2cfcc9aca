package util;

import android.widget.TextView;

/** Fills a counsellor row's next-appointment texts. */
public interface AppointmentListener {
    void loadNextAppointment(TextView tvNextSessionDays, TextView tvNextSessionTime, String username, String therapistUsername);
}
