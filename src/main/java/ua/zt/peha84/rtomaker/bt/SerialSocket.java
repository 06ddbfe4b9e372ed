/*
 * Opens an RFCOMM socket to one device and hands its bytes to a listener. connect() stores the
 * listener and starts a thread whose run() connects, reports success or failure, then loops on
 * reads. disconnect() clears the listener before closing the socket. The reader thread re-reads
 * the volatile listener before every callback, so it stops delivering once the listener is
 * cleared. Closing the socket also ends its blocked read.
 */
package ua.zt.peha84.rtomaker.bt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

import timber.log.Timber;

/**
 * RFCOMM link (serial port profile) to one Bluetooth device. connect() opens it on a thread of its
 * own, which then reads until the link fails or disconnect() closes it. After disconnect() the
 * listener hears nothing more.
 */
public class SerialSocket implements Runnable {

    private static final UUID BLUETOOTH_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private volatile SerialListener listener;
    /**
     * The reader thread assigns this while write() and close() read it from other threads, hence
     * volatile. It stays null until run() creates the socket.
     */
    private volatile BluetoothSocket socket;

    public SerialSocket(Context context, BluetoothDevice device) {
        this.device = device;
    }

    void connect(SerialListener listener) {
        this.listener = listener;
        new Thread(this, "SerialSocket").start();
    }

    void write(byte[] data) throws IOException {
        if (socket == null) throw new IOException("not connected");
        socket.getOutputStream().write(data);
    }

    void disconnect() {
        listener = null;
        close();
    }

    private void close() {
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            Timber.e("close: %s", e.getMessage());
        }
    }

    @Override
    public void run() {
        try {
            socket = device.createRfcommSocketToServiceRecord(BLUETOOTH_SPP);
            socket.connect();
        } catch (Exception e) {
            SerialListener l = listener;
            if (l != null) l.onSerialConnectError(e);
            close();
            return;
        }
        SerialListener l = listener;
        if (l != null) l.onSerialConnect();
        try {
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream. The copy trims the reused 1024-byte buffer to the
            // len bytes actually read.
            while ((len = in.read(buffer)) >= 0) {
                l = listener;
                if (l == null) break;
                l.onSerialRead(Arrays.copyOf(buffer, len));
            }
            // Sends a normal end of stream down the same onSerialIoError path as a failed read.
            // After disconnect the listener is null, so nothing is reported and the socket is just
            // closed.
            throw new IOException("connection closed");
        } catch (Exception e) {
            l = listener;
            if (l != null) l.onSerialIoError(e);
            close();
        }
    }
}
