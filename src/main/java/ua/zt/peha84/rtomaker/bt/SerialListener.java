/*
 * Callbacks for a serial link: connect success or failure, incoming bytes, and I/O errors.
 */
package ua.zt.peha84.rtomaker.bt;

public interface SerialListener {
    void onSerialConnect();
    void onSerialConnectError(Exception e);
    void onSerialRead(byte[] data);
    void onSerialIoError(Exception e);
}
