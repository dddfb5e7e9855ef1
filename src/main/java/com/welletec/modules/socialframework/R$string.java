/*
 * Holds int constants that pair string names with fixed numeric IDs, and the private constructor
 * keeps the class from being instantiated. All fields but one are compile-time constants, so the
 * compiler copies their numbers into any class that references them.
 * gamehelper_sign_in_other_error is instead set in the static initializer and read at run time.
 */
package com.welletec.modules.socialframework;

public final class R$string {
    public static final int app_id = 2131492892;
    /**
     * This blank final has no initializer here, so it is not a constant expression. Reads go
     * through this class and first trigger its static initializer, and callers see a changed value
     * without being recompiled.
     */
    public static final int gamehelper_sign_in_other_error;
    /**
     * These values equal the same-named fields in com.welletec.services.R$string. Keep both sets
     * identical.
     */
    public static final int common_google_play_services_enable_button = 2131492921;
    public static final int common_google_play_services_enable_text = 2131492922;
    public static final int common_google_play_services_enable_title = 2131492923;
    public static final int common_google_play_services_install_button = 2131492924;
    public static final int common_google_play_services_install_text = 2131492925;
    public static final int common_google_play_services_install_title = 2131492926;
    public static final int common_google_play_services_notification_channel_name = 2131492927;
    public static final int common_google_play_services_notification_ticker = 2131492928;
    public static final int common_google_play_services_unknown_issue = 2131492929;
    public static final int common_google_play_services_unsupported_text = 2131492930;
    public static final int common_google_play_services_update_button = 2131492931;
    public static final int common_google_play_services_update_text = 2131492932;
    public static final int common_google_play_services_update_title = 2131492933;
    public static final int common_google_play_services_updating_text = 2131492934;
    public static final int common_google_play_services_wear_update_text = 2131492935;
    public static final int common_open_on_phone = 2131492936;
    public static final int common_signin_button_text = 2131492937;
    public static final int common_signin_button_text_long = 2131492938;
    public static final int status_bar_notification_info_overflow = 2131492989;

    /**
     * The private constructor leaves the class as a holder of static values only, so no instance
     * is ever created.
     */
    private R$string() {
    }

    static {
        // Runs once, when the class is first initialized, which happens before any other code can
        // read this field.
        gamehelper_sign_in_other_error = 2131492948;
    }
}
