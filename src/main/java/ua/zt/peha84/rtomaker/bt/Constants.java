/*
 * Holds package-private values for a disconnect intent action, a main activity class name, a
 * notification channel and a foreground notification id. The private constructor prevents
 * instances.
 */
package ua.zt.peha84.rtomaker.bt;

class Constants {

    static final String INTENT_ACTION_DISCONNECT = "ua.zt.peha84.rtomaker.Disconnect";
    static final String INTENT_CLASS_MAIN_ACTIVITY = "ua.zt.peha84.rtomaker.MainActivity";
    static final String NOTIFICATION_CHANNEL = "ua.zt.peha84.rtomaker.Channel";
    static final int NOTIFY_MANAGER_START_FOREGROUND_SERVICE = 1001;

    private Constants() {}
}
