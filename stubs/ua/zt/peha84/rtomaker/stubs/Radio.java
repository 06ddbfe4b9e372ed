// Stand-in (stubs/): the phone's Bluetooth radio, as Robolectric shadows.
package ua.zt.peha84.rtomaker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Stand-in for the phone's Bluetooth radio, as two Robolectric shadows (robolectric.properties):
 * discovery finds each NM box in range, and an RFCOMM socket to a box is served by that box; one to
 * an address where no box is in range fails to connect.
 */
public class Radio {

    private static final List<NmBox> inRange = new CopyOnWriteArrayList<>();

    /** No box in range. */
    public static void clear() {
        inRange.clear();
    }

    public static void bringInRange(NmBox box) {
        inRange.add(box);
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            super.startDiscovery();
            for (NmBox box : inRange) {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(box.address);
                shadowOf(device).setName(box.name);
                RuntimeEnvironment.getApplication().sendBroadcast(
                        new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            }
            return true;
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice device;

        /** A socket that the box serves; with no box at that address its connect fails. */
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            for (NmBox box : inRange) {
                if (box.address.equals(device.getAddress())) {
                    box.serve(socket);
                    return socket;
                }
            }
            shadowOf(socket).setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close();
            return socket;
        }
    }
}
