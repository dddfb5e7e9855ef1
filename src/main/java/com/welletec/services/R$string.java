/*
 * Lists int constants that pair string names with fixed numeric IDs. All of them are compile-time
 * constants that the compiler copies into each referencing class, so a changed value only reaches
 * callers once they are recompiled. The common_ entries carry the same numbers as the matching
 * fields in com.welletec.modules.socialframework.R$string.
 */
package com.welletec.services;

public final class R$string {
    public static final int common_google_play_services_enable_button = 2131492921;
    public static final int common_google_play_services_enable_text = 2131492922;
    public static final int common_google_play_services_enable_title = 2131492923;
    public static final int common_google_play_services_install_button = 2131492924;
    public static final int common_google_play_services_install_text = 2131492925;
    public static final int common_google_play_services_install_title = 2131492926;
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
    /**
     * The s fields are declared out of order, but their values follow the digit in each name: s1
     * is 2131492976, and each next digit adds one, up to s7 at 2131492982.
     */
    public static final int s1 = 2131492976;
    public static final int s6 = 2131492981;
    public static final int s7 = 2131492982;
    public static final int s3 = 2131492978;
    public static final int s5 = 2131492980;
    public static final int s4 = 2131492979;
    public static final int s2 = 2131492977;

    /**
     * The private constructor blocks instantiation, so the class only serves its static fields.
     */
    private R$string() {
    }
}
