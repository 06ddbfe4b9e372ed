/*
 * Robolectric tests that run whole measurement rounds against the stub box. Each test starts the
 * app, puts an NmBox with chosen modules, survey records and battery readings in Radio range, and
 * presses Make RTO through Screen.makeRto(). It follows the screen until the round ends or a
 * timeout passes. The returned Round holds every status, icon and progress value seen, which the
 * tests check against list rows, raw data and the closing dialog. Other tests switch Bluetooth
 * off, remove Bluetooth support or fill the phone's own cell list.
 */
package ua.zt.peha84.rtomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.security.Permission;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import ua.zt.peha84.rtomaker.db.DBHelper;
import ua.zt.peha84.rtomaker.stubs.NmBox;
import ua.zt.peha84.rtomaker.stubs.PhoneSystem;
import ua.zt.peha84.rtomaker.stubs.Radio;

/** Measurement rounds, their ends and the battery button: rounds run from Make RTO and Stop, as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementRoundTest extends Screen {

    /**
     * The 2G module's own cell: MCC 255, MNC 01, LAC 1234, cell 5678, then two more values and the
     * coordinates. Where the module reports it, it gives the CDMA row with LAC 1234 and CID 5678.
     */
    private static final NmBox.Cell CELL = new NmBox.Cell("255", "01", 1234, 5678, 50, -70, 28.6587, 50.2547);
    /**
     * Operator names exactly as the app displays them, used to build the expected list rows.
     */
    private static final String KYIVSTAR = "ПрАТ \"Київстар\"";
    private static final String VODAFONE = "ПрАТ \"ВФ Україна\"";
    private static final String LIFECELL = "ТОВ \"лайфселл\"";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void nm2RoundWithBothModulesListsTheStrongestCellsAndEnds() {
        startApp();
        // the survey's records come while the 2G module takes its snapshots
        Radio.bringInRange(new NmBox("NM2A1", "2019001-NM2A001").module2G("SIM2000C", CELL).surveyTakes(15000).survey(
                "62,35,-75,0,255,01,1A2B,3C4D,0,1",
                "62,35,-60,0,255,01,1A2B,3C4E,0,1",
                "10700,-85,255,01,123,1A2B3C,1F40,0,0,0",
                "1650,0,255,01,1A2,01A2B3C4,1F40,0,-95,0,0",
                "62,35,-75,0,25,01,1A2B,3C4F,0,1",
                "1650,0,255,01,XYZ,01A2B3C4,1F40,0,-95,0,0"));

        // Waits up to 150 s for Make RTO to be enabled again, the sign that the round is over.
        Round round = makeRto(this::makeRtoEnabled, 150000);

        assertTrue(makeRtoEnabled());
        // Listed in first-appearance order; the leading empty string is the status before the
        // round sets one.
        assertEquals(List.of("", "Preparing", "Searching for the device", "Reading the device",
                "Checking the 2G module", "Checking the 3G module", "Scanning", "Work finished"), List.copyOf(round.statuses));
        // Progress steps the round must pass through, ending at 100.
        assertTrue(round.progress.containsAll(Set.of(2, 5, 7, 10, 15, 16, 100)));
        assertTrue(round.devices.contains("NM2A1 2019001-NM2A001"));
        assertTrue(round.modules2G.contains("OK"));
        assertTrue(round.modules3G.contains("OK"));
        // The Bluetooth icon goes from not connected through searching and connecting to
        // connected, with no other state in between.
        assertEquals(List.of(R.drawable.ic_bluetooth_not_connected, R.drawable.ic_bluetooth_searching,
                R.drawable.ic_bluetooth_connecting, R.drawable.ic_bluetooth_connected), List.copyOf(round.bluetoothIcons));
        // The battery icon shows unknown until the box's reading turns it to the 90 icon.
        assertEquals(List.of(R.drawable.ic_battery_unknown, R.drawable.ic_battery_90), List.copyOf(round.batteryIcons));
        // At least one notification progress value lies strictly between 15 and 95, so the
        // notification is updated during the scan, not only at its ends.
        assertTrue(round.notificationProgress.stream().anyMatch(p -> p > 15 && p < 95));
        // Survey records carry hex LAC and CID: 1A2B is 6699, 3C4D is 15437 and 1F40 is 8000. The
        // 3G CID keeps the low 16 bits of 1A2B3C, so 0x2B3C = 11068. CID 15438 comes first because
        // its -60 beats -75.
        assertEquals(List.of(VODAFONE + " (CDMA) LAC: 1234 CID: 5678",
                VODAFONE + " (2G) LAC: 6699 CID: 15438, 15437",
                VODAFONE + " (3G) LAC: 8000 CID: 11068",
                VODAFONE + " (4G) LAC: 8000 CID: 107187196"), listRows());
        // The record with MCC 25 and the one with LAC XYZ never reach the raw data.
        assertTrue(new DBHelper(app).get_raw_data().stream().noneMatch(raw -> raw.contains(",25,") || raw.contains("XYZ")));
        // The round ends with a dialog fragment tagged dialog whose title reads Work finished.
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("Work finished", ((TextView) dialog.getDialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
    }

    @Test
    public void nm1RoundTellsItsRecordsApartByArfcn() {
        startApp();
        // The same record shapes from a box named NM1B2. Here the 2G and 3G records give rows,
        // while the record on channel 1650 and the module's own cell give none.
        Radio.bringInRange(new NmBox("NM1B2", "2018005-NM1B002").module2G("SIM800C", CELL).survey(
                "62,35,-75,0,255,01,1A2B,3C4D,0,1",
                "10700,-85,255,01,123,1A2B3C,1F40,0,0,0",
                "1650,0,255,01,1A2,01A2B3C4,1F40,0,-95,0,0"));

        makeRto(this::makeRtoEnabled, 90000);

        assertEquals(List.of(VODAFONE + " (2G) LAC: 6699 CID: 15437", VODAFONE + " (3G) LAC: 8000 CID: 11068"), listRows());
    }

    @Test
    public void stopEndsTheRound() {
        startApp();
        pressStop();
        Radio.bringInRange(new NmBox("NM2A1", "2019001-NM2A001").module2G("SIM2000C", CELL));
        // Waits until the box's serial number shows, proof that this round got past the search
        // despite the earlier Stop.
        Round round = makeRto(() -> !text(R.id.textView_serial).isEmpty(), 30000);
        // a stop while idle does not stop the next round
        assertEquals("2019001-NM2A001", text(R.id.textView_serial));

        // Stop mid-round ends it within 15 s with Work finished, before it ever reaches Scanning.
        pressStop();

        assertTrue(round.follow(this::makeRtoEnabled, 15000));
        assertEquals("Work finished", text(R.id.textView_status));
        assertFalse(round.statuses.contains("Scanning"));
    }

    @Test
    public void surveysThatAllFailEndTheRound() {
        startApp();
        // The box refuses every survey; the round still reaches Scanning and then ends on its own.
        Radio.bringInRange(new NmBox("NM2C3", "2020010-NM2C003").module2G("SIM800C", CELL).surveyRefused());

        Round round = makeRto(this::makeRtoEnabled, 120000);

        assertTrue(makeRtoEnabled());
        assertTrue(round.statuses.contains("Scanning"));
        assertEquals("Work finished", text(R.id.textView_status));
    }

    /** Make RTO with Bluetooth off, and a box in range. */
    private Round makeRtoWithBluetoothOff() {
        // Bluetooth is off before the app starts. done never holds, so makeRto just runs 1500 ms
        // and leaves the app waiting on its enable request.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        startApp();
        Radio.bringInRange(new NmBox("NM2A1", "2019001-NM2A001").module2G("SIM800C", CELL));
        return makeRto(() -> false, 1500);
    }

    @Test
    public void bluetoothOffIsTurnedOnWhenTheUserAllowsAndTheRoundGoesOn() {
        Round round = makeRtoWithBluetoothOff();

        // Allowing the request lets the round go on to read the box's serial; Stop then ends it.
        PhoneSystem.answerBluetoothRequest(activity, true);

        assertTrue(round.follow(() -> text(R.id.textView_serial).equals("2019001-NM2A001"), 20000));
        pressStop();
        assertTrue(round.follow(this::makeRtoEnabled, 15000));
    }

    @Test
    public void bluetoothOffEndsTheRoundWhenTheUserRefuses() {
        Round round = makeRtoWithBluetoothOff();

        // Refusing ends the round before the search starts.
        PhoneSystem.answerBluetoothRequest(activity, false);

        assertTrue(round.follow(this::makeRtoEnabled, 10000));
        assertEquals("Work finished", text(R.id.textView_status));
        assertFalse(round.statuses.contains("Searching for the device"));
    }

    /** System.exit, as the app calls it, stops here instead of ending the test run. */
    private static class ExitCalled extends SecurityException {
    }

    @Test
    public void withoutBluetoothHardwareTheAppSaysSoAndCloses() {
        // Without Bluetooth hardware the app calls System.exit, and the security manager below
        // turns that call into ExitCalled. checkPermission is left empty so nothing else is
        // blocked, including putting the previous manager back.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitCalled();
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class);
        try {
            controller.setup();
            PhoneSystem.run(1000);
            fail("the app did not close");
        } catch (RuntimeException e) {
            // The exit surfaces wrapped in RuntimeExceptions. The loop walks the cause chain, and
            // anything that is not ExitCalled is rethrown as a real failure.
            Throwable cause = e;
            while (!(cause instanceof ExitCalled) && cause.getCause() != null) cause = cause.getCause();
            if (!(cause instanceof ExitCalled)) throw e;
        } finally {
            // Restored in finally, so later tests run with the normal manager and with Bluetooth
            // supported.
            System.setSecurityManager(previous);
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        }
        // Runs the phone 100 ms more before the toast and the finishing state are checked.
        PhoneSystem.run(100);

        assertEquals("Bluetooth is not present", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        // The foreground service was never started.
        assertNull(PhoneSystem.service(ServiceMain.class));
    }

    @Test
    public void withNoBoxInRangeTheSearchGivesUpAfter20Seconds() {
        startApp();
        // No box is in range, because bootPhone cleared the Radio.
        long pressed = System.currentTimeMillis();

        Round round = makeRto(this::makeRtoEnabled, 40000);

        assertTrue(makeRtoEnabled());
        // At least 20 s pass between the press and the end of the round. The icons show searching
        // but never connecting.
        assertTrue(System.currentTimeMillis() - pressed >= 20000);
        assertTrue(round.bluetoothIcons.contains(R.drawable.ic_bluetooth_searching));
        assertFalse(round.bluetoothIcons.contains(R.drawable.ic_bluetooth_connecting));
        assertEquals("Work finished", text(R.id.textView_status));
    }

    @Test
    public void sim800cBoxSurveysWith3GAloneAndHidesThe2GRow() {
        startApp();
        // A box whose 2G module takes no part: the round surveys with the 3G module alone, each
        // survey taking 10 s.
        Radio.bringInRange(new NmBox("NM2C3", "2020010-NM2C003").module2G("SIM800C", CELL).surveyTakes(10000).survey(
                "62,35,-75,0,255,01,1A2B,3C4D,0,1", "10700,-85,255,01,123,1A2B3C,1F40,0,0,0"));

        // Waits for Scanning, so the broadcast below lands while the round runs.
        Round round = makeRto(() -> text(R.id.textView_status).equals("Scanning"), 60000);
        // a second request while the round runs is not taken up
        app.sendBroadcast(new Intent("Make RTO action").putExtra("Make RTO", true));
        // The round leaves Scanning on its own within 90 s, and the button comes back within 5 s
        // more.
        assertTrue(round.follow(() -> !text(R.id.textView_status).equals("Scanning"), 90000));
        assertEquals("Work finished", text(R.id.textView_status));
        assertTrue(round.follow(this::makeRtoEnabled, 5000));

        // The 2G module status reads not applicable and its row is hidden. Both survey records
        // give rows, and the module's own cell gives none.
        assertTrue(round.modules2G.contains("not applicable"));
        assertTrue(round.modules3G.contains("OK"));
        assertTrue(round.row2GHidden);
        assertTrue(round.statuses.contains("Scanning"));
        assertEquals(List.of(VODAFONE + " (2G) LAC: 6699 CID: 15437", VODAFONE + " (3G) LAC: 8000 CID: 11068"), listRows());
        // two surveys, each record stored once by each
        assertEquals(4, new DBHelper(app).get_raw_data().size());
    }

    @Test
    public void boxWithASilent3GModuleStopsTheRound() {
        startApp();
        // A box whose 3G module never answers: the round stops before Scanning and the list stays
        // empty.
        Radio.bringInRange(new NmBox("NM2D4", "2020011-NM2D004").module2G("SIM800C", CELL).silent3G());

        Round round = makeRto(this::makeRtoEnabled, 60000);

        assertTrue(makeRtoEnabled());
        assertTrue(round.modules3G.contains("not applicable"));
        assertFalse(round.statuses.contains("Scanning"));
        assertEquals(List.of(), listRows());
    }

    @Test
    public void scanStepsStoreThePhonesOwnGsmWcdmaAndLteCells() {
        // The phone's own cell list: GSM 255/03, WCDMA 255/06, LTE 255/01 and an empty CDMA entry
        // built by reflection.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(List.of(
                CellInfoGsmBuilder.newBuilder()
                        .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("255").setMnc("03").setLac(1234).setCid(5678).setArfcn(50).build())
                        .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-70).build()).build(),
                CellInfoWcdmaBuilder.newBuilder()
                        .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("255").setMnc("06").setLac(2345).setCid(1234567).setUarfcn(10700).build())
                        .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-90).build()).build(),
                CellInfoLteBuilder.newBuilder()
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("255").setMnc("01").setTac(3456).setCi(12345678).setEarfcn(1650).build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-100).build()).build(),
                (CellInfo) ReflectionHelpers.callConstructor(CellInfoCdma.class)));
        startApp();
        Radio.bringInRange(new NmBox("NM2C3", "2020010-NM2C003").module2G("SIM800C", CELL));

        makeRto(this::makeRtoEnabled, 90000);

        // Each own GSM, WCDMA and LTE cell gives one row, and the CDMA entry none. WCDMA cell
        // 1234567 shows as its low 16 bits, 1234567 - 18 × 65536 = 54919.
        assertEquals(List.of(VODAFONE + " (4G) LAC: 3456 CID: 4822578",
                KYIVSTAR + " (2G) LAC: 1234 CID: 5678",
                LIFECELL + " (3G) LAC: 2345 CID: 54919"), listRows());
    }

    @Test
    public void batteryButtonTellsThePercentageAndCharging() {
        startApp();
        // a reply too short to hold a reading is passed over, and the round goes on
        NmBox box = new NmBox("NM2A1", "2019001-NM2A001").battery(0);
        Radio.bringInRange(box);
        // Waits until the serial number shows, the round having passed over the empty reading.
        Round round = makeRto(() -> !text(R.id.textView_serial).isEmpty(), 20000);
        assertEquals("2019001-NM2A001", text(R.id.textView_serial));

        // Raising the stub reading to 3800 moves the icon to 60 and the Snackbar to 50%. At 4400
        // the button reports charging.
        box.battery(3800);
        assertTrue(round.follow(() -> icon(R.id.toolbar_button_batt) == R.drawable.ic_battery_60, 10000));
        assertEquals("Battery charge: 50%", snackbarOf(R.id.toolbar_button_batt));
        assertEquals("Device connected", snackbarOf(R.id.toolbar_button_bt));

        box.battery(4400);
        assertTrue(round.follow(() -> icon(R.id.toolbar_button_batt) == R.drawable.ic_battery_charging, 10000));
        assertEquals("Device is charging", snackbarOf(R.id.toolbar_button_batt));
        // Stop ends the round, so the test closes on an idle screen.
        pressStop();
        assertTrue(round.follow(this::makeRtoEnabled, 15000));
    }
}
