/*
 * Base class for the Robolectric tests. Before each test it resets the stub phone and radio and
 * turns Bluetooth on; subclasses then read and press the activity's views through its helpers.
 * makeRto() presses the button and hands back a Round, which records the screen on every check
 * while PhoneSystem.runUntil() advances the phone. Tests can therefore assert on everything a
 * round showed, not only its last state.
 */
package ua.zt.peha84.rtomaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.Before;
import org.robolectric.Robolectric;

import ua.zt.peha84.rtomaker.stubs.PhoneSystem;
import ua.zt.peha84.rtomaker.stubs.Radio;

/**
 * What the tests share: a freshly booted phone with Bluetooth on and no box in range, the app
 * started from its launcher activity, and reading its screen as a user does.
 */
abstract class Screen {

    /**
     * Set by startApp() or by a test itself. Every helper reads views from it, so none may run
     * before it is set.
     */
    ActivityMain activity;

    @Before
    public void bootPhone() {
        // Runs before each test, so no phone or box state carries over from the previous test.
        PhoneSystem.boot();
        Radio.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Starts the app; the user grants what it asks for. */
    void startApp() {
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Grants every request, then runs the phone 300 ms so the app can act on the grant.
        PhoneSystem.answerPermissions(activity, true);
        PhoneSystem.run(300);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the button's drawable was created from, for comparison with
     * R.drawable ids.
     */
    int icon(int id) {
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    List<String> listRows() {
        ListView list = activity.findViewById(R.id.listView_RTO);
        List<String> rows = new ArrayList<>();
        // An unset adapter gives an empty list; otherwise each row is the adapter item's
        // toString().
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getItem(i).toString());
        }
        return rows;
    }

    /** Clicks the view and returns the text of the Snackbar it shows, or null when it shows none. */
    String snackbarOf(int id) {
        // Only Snackbars new after the click count, so one still on screen from an earlier click
        // is not taken as the answer.
        List<TextView> before = snackbars();
        activity.findViewById(id).performClick();
        PhoneSystem.run(100);
        List<TextView> shown = snackbars();
        shown.removeAll(before);
        return shown.isEmpty() ? null : shown.get(0).getText().toString();
    }

    private List<TextView> snackbars() {
        List<TextView> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), v -> v.getId() == com.google.android.material.R.id.snackbar_text, found);
        return found;
    }

    void pressStop() {
        List<TextView> found = new ArrayList<>();
        // Finds the first button labelled Stop anywhere in the window; throws
        // IndexOutOfBoundsException if none is shown.
        collect(activity.getWindow().getDecorView(), v -> v instanceof Button && ((Button) v).getText().toString().equals("Stop"), found);
        found.get(0).performClick();
    }

    /** What the screen and the notification showed while a round ran, each in order of appearance. */
    class Round {
        /**
         * Insertion-ordered sets: a value seen on many checks counts once, in the order it first
         * appeared, so tests can compare the sequence of states.
         */
        final Set<String> statuses = new LinkedHashSet<>();
        final Set<String> modules2G = new LinkedHashSet<>();
        final Set<String> modules3G = new LinkedHashSet<>();
        final Set<String> devices = new LinkedHashSet<>();
        final Set<Integer> progress = new LinkedHashSet<>();
        final Set<Integer> notificationProgress = new LinkedHashSet<>();
        final Set<Integer> bluetoothIcons = new LinkedHashSet<>();
        final Set<Integer> batteryIcons = new LinkedHashSet<>();
        /**
         * Sticky: once the 2G label and status are both GONE on any check, it stays true.
         */
        boolean row2GHidden;

        /** Follows the screen until done, or for ms; returns done. */
        boolean follow(BooleanSupplier done, long ms) {
            // Records before testing done, so the state that ends the wait is recorded too.
            return PhoneSystem.runUntil(() -> {
                record();
                return done.getAsBoolean();
            }, ms);
        }

        void record() {
            statuses.add(text(R.id.textView_status));
            modules2G.add(text(R.id.textView_status_2G));
            modules3G.add(text(R.id.textView_status_3G));
            devices.add(text(R.id.textView_deviceName) + " " + text(R.id.textView_serial));
            progress.add(((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress());
            bluetoothIcons.add(icon(R.id.toolbar_button_bt));
            batteryIcons.add(icon(R.id.toolbar_button_batt));
            row2GHidden |= activity.findViewById(R.id.textView7).getVisibility() == View.GONE
                    && activity.findViewById(R.id.textView_status_2G).getVisibility() == View.GONE;
            ServiceMain service = PhoneSystem.service(ServiceMain.class);
            // No service, or no foreground notification yet, adds nothing.
            Notification notification = service == null ? null : shadowOf(service).getLastForegroundNotification();
            if (notification != null) notificationProgress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
        }
    }

    boolean makeRtoEnabled() {
        return activity.findViewById(R.id.btn_make_rto).isEnabled();
    }

    /** Presses Make RTO and follows the screen until done, or for ms. */
    Round makeRto(BooleanSupplier done, long ms) {
        Round round = new Round();
        // The Round exists before the click. follow's result is dropped, so callers assert the end
        // state themselves or call follow again.
        activity.findViewById(R.id.btn_make_rto).performClick();
        round.follow(done, ms);
        return round;
    }

    private static void collect(View view, Predicate<View> wanted, List<TextView> found) {
        // Walks depth-first from the view. wanted must match only TextViews, Buttons included, or
        // the cast fails.
        if (wanted.test(view)) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), wanted, found);
        }
    }
}
