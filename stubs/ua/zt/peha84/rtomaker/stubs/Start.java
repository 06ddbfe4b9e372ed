// The start (stubs/): runs the app under Robolectric with the stand-ins and prints its screen.
package ua.zt.peha84.rtomaker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.zt.peha84.rtomaker.ActivityMain;
import ua.zt.peha84.rtomaker.R;

/**
 * The start: runs ActivityMain under Robolectric with the stand-ins, as a phone with Bluetooth on,
 * a position fix and an NM2 box in range runs it. The user grants the permissions and presses
 * Make RTO; what the screen shows is printed after the start and after the round.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneSystem.boot();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(50.2547);
        fix.setLongitude(28.6587);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Radio.bringInRange(new NmBox("NM2A1", "2019001-NM2A001")
                .module2G("SIM2000C", new NmBox.Cell("255", "01", 1234, 5678, 50, -70, 28.6587, 50.2547))
                .survey("62,35,-75,0,255,01,1A2B,3C4D,0,1",
                        "10700,-85,255,01,123,1A2B3C,1F40,0,0,0",
                        "1650,0,255,01,1A2,01A2B3C4,1F40,0,-95,0,0"));

        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        PhoneSystem.answerPermissions(activity, true);
        PhoneSystem.run(1000);
        print("After the start", activity);

        Button makeRto = activity.findViewById(R.id.btn_make_rto);
        makeRto.performClick();
        PhoneSystem.runUntil(makeRto::isEnabled, 180000);
        print("After Make RTO", activity);
    }

    private static void print(String title, ActivityMain activity) {
        System.out.println("== " + title);
        System.out.println("Place:  " + text(activity, R.id.editText_place));
        System.out.println("Device: " + text(activity, R.id.textView_deviceName) + " " + text(activity, R.id.textView_serial));
        System.out.println("2G: " + text(activity, R.id.textView_status_2G) + "  3G: " + text(activity, R.id.textView_status_3G));
        System.out.println("Status: " + text(activity, R.id.textView_status)
                + " (" + ((ProgressBar) activity.findViewById(R.id.progressBar)).getProgress() + "%)");
        Button makeRto = activity.findViewById(R.id.btn_make_rto);
        System.out.println("[" + makeRto.getText() + (makeRto.isEnabled() ? "]" : " (disabled)]") + " [Stop] [Save]");
        ListView list = activity.findViewById(R.id.listView_RTO);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
        }
    }

    private static CharSequence text(ActivityMain activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
