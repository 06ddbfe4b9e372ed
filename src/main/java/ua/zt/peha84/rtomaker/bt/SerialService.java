package ua.zt.peha84.rtomaker.bt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

/**
 * Bound service that holds the serial link to the NM box. The attached listener gets the connect
 * result, the received bytes and the I/O failures of the connected socket.
 */
public class SerialService extends Service {

    public class SerialBinder extends Binder {
        public SerialService getService() { return SerialService.this; }
    }

    private final IBinder binder = new SerialBinder();
    private SerialListener listener;
    private SerialSocket socket;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void attach(SerialListener listener) {
        this.listener = listener;
    }

    public void connect(SerialSocket socket) {
        this.socket = socket;
        socket.connect(listener);
    }

    public void write(byte[] data) throws IOException {
        if (socket == null) throw new IOException("not connected");
        socket.write(data);
    }

    public void disconnect() {
        if (socket != null) {
            socket.disconnect();
            socket = null;
        }
    }
}
