package util;

/** Told when a setting changes. */
public interface SettingsListener {
    void onSettingsChanged();
}
