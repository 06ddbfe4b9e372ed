/*
 * Robolectric tests that drive the main activity as a user would: start it, deny or grant
 * permissions, feed a GPS fix, press Make RTO and the save button, and tap the toolbar icons. Each
 * test inherits the freshly booted phone from Screen and starts the app through startApp() or a
 * bare activity build. It then checks the screen, the foreground service, the Snackbars, the
 * database and the files written to external storage.
 */
package ua.zt.peha84.rtomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import ua.zt.peha84.rtomaker.db.DBHelper;
import ua.zt.peha84.rtomaker.location.LocationListenerService;
import ua.zt.peha84.rtomaker.stubs.NmBox;
import ua.zt.peha84.rtomaker.stubs.PhoneSystem;
import ua.zt.peha84.rtomaker.stubs.Radio;

/** Start, permissions, location, saving and the Bluetooth button: the app's own screen, from its start. */
@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest extends Screen {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startShowsTheEmptyScreenWithTheBoundForegroundServiceAndAClearedDatabase() {
        // Leaves a row from before the start, so the empty get_raw_data() at the end shows that
        // starting wipes the database.
        new DBHelper(app).insert_RTO_Data_TELIT("2G", "255", "01", "6699", "15437", -75, "62", "an earlier round");

        startApp();

        // The default place name is RTO_ followed by date and time digit groups; the message
        // argument shows the actual text if the match fails.
        assertTrue(text(R.id.editText_place), text(R.id.editText_place).matches("RTO_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d"));
        assertEquals(List.of(), listRows());
        assertEquals("Make RTO", text(R.id.btn_make_rto));
        assertTrue(makeRtoEnabled());
        assertNotNull(activity.findViewById(R.id.fab));
        assertEquals(R.drawable.ic_bluetooth_not_connected, icon(R.id.toolbar_button_bt));
        ServiceMain service = PhoneSystem.service(ServiceMain.class);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Waiting for a command", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(PhoneSystem.isBound(ServiceMain.class));
        assertEquals(List.of(), new DBHelper(app).get_raw_data());
    }

    @Test
    public void withoutAccessTheAppAsksAndMakeRtoOpensAMessageScreenForEachMissingOne() {
        // Built without startApp(), so the permission request stays unanswered until the denial
        // below.
        activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        assertTrue(Arrays.asList(first.requestedPermissions).containsAll(
                List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        PhoneSystem.answerPermissions(activity, false);
        PhoneSystem.run(300);
        // With location denied, the location service is never started.
        assertNull(PhoneSystem.service(LocationListenerService.class));

        // Without access, Make RTO starts no round: the button stays enabled and the permissions
        // are requested anew. One message screen opens per missing permission, memory first, then
        // location.
        activity.findViewById(R.id.btn_make_rto).performClick();

        assertTrue(makeRtoEnabled());
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());
        Intent memory = shadowOf(activity).getNextStartedActivity();
        Intent location = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getString(R.string.dialog_error_memory), messageScreen(memory, false));
        assertEquals(app.getString(R.string.dialog_error_location), messageScreen(location, true));

        // Granting afterwards is enough for the location service to be bound.
        PhoneSystem.answerPermissions(activity, true);
        PhoneSystem.run(300);
        assertTrue(PhoneSystem.isBound(LocationListenerService.class));
    }

    /** Opens the message screen, reads it, and presses its OK when asked to. */
    private String messageScreen(Intent intent, boolean pressOk) {
        // Fails unless the intent targets ActivityMessage; pressing OK must finish that screen.
        assertEquals(ActivityMessage.class.getName(), intent.getComponent().getClassName());
        ActivityMessage screen = Robolectric.buildActivity(ActivityMessage.class, intent).setup().get();
        if (pressOk) {
            screen.findViewById(R.id.btn_ok).performClick();
            assertTrue(screen.isFinishing());
        }
        return screen.tvMessage.getText().toString();
    }

    @Test
    public void fixesReachTheDatabaseTheLocationButtonAndTheRowsFromTheBox() {
        startApp();
        // Before any fix, the location button only reports that the location is unknown.
        assertEquals("Location unknown", snackbarOf(R.id.toolbar_button_loc));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.2547);
        fix.setLongitude(28.6587);
        // The shadow LocationManager delivers the fix as if from GPS. 100 ms later the database
        // holds it as latitude, then longitude.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        PhoneSystem.run(100);
        assertEquals(List.of(50.2547, 28.6587), new DBHelper(app).getLocation());

        // Make RTO clears the database: the 5 s poll writes the fix again
        Radio.bringInRange(new NmBox("NM2A1", "2019001-NM2A001").module2G("SIM800C", null)
                .survey("62,35,-75,0,255,01,1A2B,3C4D,0,1", "62,35,-60,0,255,01,1A2B,3C4E,0,1"));
        // Waits at most 10 s for the location icon to reach its found state, which the poll
        // restores after Make RTO clears the database.
        Round round = makeRto(() -> icon(R.id.toolbar_button_loc) == R.drawable.ic_location_finded, 10000);
        assertEquals(R.drawable.ic_location_finded, icon(R.id.toolbar_button_loc));
        // Coordinates are shown with seven decimals: 50.2547 becomes 50.2547000.
        assertEquals("Latitude: 50.2547000\nLongitude: 28.6587000", snackbarOf(R.id.toolbar_button_loc));

        assertTrue(round.follow(this::makeRtoEnabled, 90000));
        // Reads table rto1 straight from the database file. moveToFirst must succeed, so at least
        // one row exists, and every row must carry the fix as seven-decimal strings.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("rtomaker.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor rows = db.rawQuery("SELECT latt, lonn FROM rto1", null)) {
            assertTrue(rows.moveToFirst());
            do {
                assertEquals("50.2547000", rows.getString(0));
                assertEquals("28.6587000", rows.getString(1));
            } while (rows.moveToNext());
        }
        db.close();
    }

    @Test
    public void saveCleansThePlaceNameAndWritesTheThreeFiles() throws Exception {
        startApp();
        // Goes through ActivityMain.db, the instance the running activity uses, so a row reaches
        // the save without any round.
        ActivityMain.db.insert_RTO_Data_TELIT("2G", "255", "01", "6699", "15437", -75, "62", "62,35,-75,0,255,01,1A2B,3C4D,0,1");
        EditText place = activity.findViewById(R.id.editText_place);
        // Padded with spaces and holding each reserved file-name character: / : * ? " < > | and a
        // backslash.
        place.setText(" site 1/a:b*c?\"<d>|e\\f ");

        assertEquals("Data saved", snackbarOf(R.id.fab));

        // The name is trimmed and each reserved character becomes one underscore, while the inner
        // space stays. For example, c?"<d turns into c___d and d>|e into d__e.
        assertEquals("site 1_a_b_c___d__e_f", place.getText().toString());
        File folder = new File(Environment.getExternalStorageDirectory(), "RTOMaker");
        // Each file is named after the cleaned place plus _COL, _ROW or _RAW-DATA. It starts with
        // a versioned header line and ends with the row: tab-separated fields with MCC and MNC
        // joined as 25501 for COL, the grouped LAC and CID line for ROW, and the raw record as
        // stored.
        assertEquals(List.of("RTO MAKER OUTPUT FILE v.2 - COL", "ПрАТ \"ВФ Україна\"\t2G\t6699\t15437\t-75\t25501\t"),
                firstAndLast(new File(folder, "site 1_a_b_c___d__e_f_COL.txt")));
        assertEquals(List.of("RTO MAKER OUTPUT FILE v.2 - ROW", "ПрАТ \"ВФ Україна\" (2G) LAC: 6699 CID: 15437"),
                firstAndLast(new File(folder, "site 1_a_b_c___d__e_f_ROW.txt")));
        assertEquals(List.of("RTO MAKER OUTPUT FILE v.2 - RAW-DATA", "62,35,-75,0,255,01,1A2B,3C4D,0,1"),
                firstAndLast(new File(folder, "site 1_a_b_c___d__e_f_RAW-DATA.txt")));

        // With external storage unmounted, the click still answers Data saved.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("Data saved", snackbarOf(R.id.fab));
    }

    private static List<String> firstAndLast(File file) throws Exception {
        // Reads UTF-8 lines. A one-line file returns that line twice, and an empty file throws
        // IndexOutOfBoundsException.
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        return List.of(lines.get(0), lines.get(lines.size() - 1));
    }

    @Test
    public void toolbarTellsTheDeviceStateAndNoBatteryBeforeAReading() {
        startApp();

        // Before a box has been connected and read, the Bluetooth button reports no device and the
        // battery button shows no Snackbar at all.
        assertEquals("Device not connected", snackbarOf(R.id.toolbar_button_bt));
        assertNull(snackbarOf(R.id.toolbar_button_batt));
    }
}
