/*
 * Tests how the serial link and the location and cell listener services behave when a connection
 * fails, a link is closed or no location permission has been granted. The link test connects twice
 * to one box address: first while Radio has no box in range, so the socket's connect fails, then
 * with the box in range, so it answers. Each connection gets its own SerialService and its own
 * Events recorder. The listener test builds both services without granting any permission and
 * checks that nothing reaches the database.
 */
package ua.zt.peha84.rtomaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;

import ua.zt.peha84.rtomaker.bt.SerialListener;
import ua.zt.peha84.rtomaker.bt.SerialService;
import ua.zt.peha84.rtomaker.bt.SerialSocket;
import ua.zt.peha84.rtomaker.db.DBHelper;
import ua.zt.peha84.rtomaker.location.BaseStationListenerService;
import ua.zt.peha84.rtomaker.location.LocationListenerService;
import ua.zt.peha84.rtomaker.stubs.NmBox;
import ua.zt.peha84.rtomaker.stubs.PhoneSystem;
import ua.zt.peha84.rtomaker.stubs.Radio;

/** The error paths of the serial link and of the location and cell listeners. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Records what the link reports. */
    private static class Events implements SerialListener {
        /**
         * Callbacks can be added while the test thread polls the list in runUntil, so a
         * copy-on-write list is used.
         */
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public void onSerialConnect() { events.add("connect"); }
        @Override public void onSerialConnectError(Exception e) { events.add("connect error: " + e.getMessage()); }
        /**
         * The bytes are decoded as US-ASCII, and each read becomes one event, so a reply split
         * across reads would show up as several entries.
         */
        @Override public void onSerialRead(byte[] data) { events.add("read: " + new String(data, StandardCharsets.US_ASCII)); }
        @Override public void onSerialIoError(Exception e) { events.add("io error: " + e.getMessage()); }
    }

    /**
     * The listener is attached before connect, so the connect result or connect error is recorded
     * rather than missed.
     */
    private SerialService linkTo(String address, Events events) {
        SerialService service = Robolectric.buildService(SerialService.class).create().get();
        service.attach(events);
        service.connect(new SerialSocket(app, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
        return service;
    }

    @Test
    public void aBoxOutOfRangeIsAConnectErrorAndAClosedLinkIsSilent() throws Exception {
        // Radio keeps its boxes in a static list, so clearing it stops a box added earlier from
        // answering this address.
        Radio.clear();
        NmBox box = new NmBox("NM2A1", "2019001-NM2A001").battery(3800);
        Events refused = new Events();
        linkTo(box.address, refused);
        assertTrue(PhoneSystem.runUntil(() -> !refused.events.isEmpty(), 2000));
        // The expected text is the IOException that Radio's device shadow sets when no box is in
        // range at the address.
        assertEquals(List.of("connect error: read failed, socket might closed or timeout"), refused.events);

        Radio.bringInRange(box);
        Events events = new Events();
        SerialService service = linkTo(box.address, events);
        assertTrue(PhoneSystem.runUntil(() -> !events.events.isEmpty(), 2000));
        service.write("VBATT\r\n".getBytes(StandardCharsets.US_ASCII));
        // The two events are the connect and the VBATT reply, which the box builds from
        // battery(3800) as "VBATT 3800\r\n".
        assertTrue(PhoneSystem.runUntil(() -> events.events.size() == 2, 2000));
        service.disconnect();
        // Running the looper for three more seconds after disconnect lets any late event appear,
        // so the assertion below proves the closed link stayed silent.
        PhoneSystem.run(3000);
        assertEquals(List.of("connect", "read: VBATT 3800\r\n"), events.events);
    }

    @Test
    public void listenersStoreNothingWithoutLocationAccess() {
        LocationListenerService location = Robolectric.buildService(LocationListenerService.class).create().get();
        assertTrue(shadowOf(location).isStoppedBySelf());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // A GSM cell is set up so that the empty result below cannot come from there being no
        // cells to report.
        shadowOf(telephony).setAllCellInfo(List.of(CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("255").setMnc("03").setLac(1234).setCid(5678).build()).build()));
        BaseStationListenerService cells = Robolectric.buildService(BaseStationListenerService.class).create().get();
        assertEquals("", cells.getCellularInfo(telephony));
        assertEquals(List.of(), new DBHelper(app).get_raw_data());
    }
}
