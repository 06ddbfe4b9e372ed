// Stand-in (stubs/): the NM measuring box, a Bluetooth serial device.
package ua.zt.peha84.rtomaker.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.Locale;

/**
 * Stand-in for the NM measuring box (a device): a Bluetooth serial box named "NM" and 3 or 4 more
 * characters. It reads command lines ending in CR LF and answers as its modules would: VBATT and
 * SeRiAl itself, #2G_ commands its 2G module, #3G_ commands its 3G module. Its caller gives it its
 * serial, battery voltage, 2G model (none by default), whether its 3G module answers, the 2G
 * module's cell, the survey records and how long the survey takes, or that the 3G module refuses
 * it; every reply is built from those, and a module it lacks stays silent.
 */
public class NmBox {

    /** The cell that the 2G module is camped on. */
    public static class Cell {
        final String mcc, mnc;
        final int lac, cid, arfcn, power;
        final double lon, lat;

        public Cell(String mcc, String mnc, int lac, int cid, int arfcn, int power, double lon, double lat) {
            this.mcc = mcc;
            this.mnc = mnc;
            this.lac = lac;
            this.cid = cid;
            this.arfcn = arfcn;
            this.power = power;
            this.lon = lon;
            this.lat = lat;
        }
    }

    private static int boxes;

    public final String name;
    public final String address = String.format(Locale.US, "00:11:22:33:44:%02X", ++boxes);
    private final String serial;
    private int millivolts = 3987;
    private String model2G;
    private Cell cell;
    private boolean answers3G = true;
    private String[] survey = {};
    private long surveyMillis;

    public NmBox(String name, String serial) {
        this.name = name;
        this.serial = serial;
    }

    public NmBox battery(int millivolts) {
        this.millivolts = millivolts;
        return this;
    }

    /** A 2G module of this model, camped on cell. */
    public NmBox module2G(String model, Cell cell) {
        this.model2G = model;
        this.cell = cell;
        return this;
    }

    public NmBox silent3G() {
        answers3G = false;
        return this;
    }

    /** The records that the 3G module's network survey finds. */
    public NmBox survey(String... records) {
        survey = records;
        return this;
    }

    /** The survey's records come one by one over ms milliseconds, as a real survey's do. */
    public NmBox surveyTakes(long ms) {
        surveyMillis = ms;
        return this;
    }

    /** The 3G module answers the survey with ERROR. */
    public NmBox surveyRefused() {
        survey = null;
        return this;
    }

    String answer(String line) {
        if (line.equals("VBATT")) return "VBATT " + millivolts + "\r\n";
        if (line.equals("SeRiAl")) return "S/N:" + serial + "\r\n";
        if (line.startsWith("#2G_") && model2G != null) return modem(line.substring(4), answer2G(line.substring(4)));
        if (line.startsWith("#3G_") && answers3G) return modem(line.substring(4), answer3G(line.substring(4)));
        return "";
    }

    private String answer2G(String command) {
        switch (command) {
            case "AT": return "";
            case "AT+GMM": return model2G;
            case "AT+COPS?": return "+COPS: 0,0,\"" + cell.mcc + cell.mnc + "\"";
            case "AT+CPOSINFO?":
                return "+CPOSINFO: " + cell.lac + ",0," + cell.cid + "," + cell.arfcn + ","
                        + String.format(Locale.US, "%.6f,%.6f", cell.lon, cell.lat);
            case "AT+CCED=0,1":
                return "+CCED: " + cell.mcc + "," + cell.mnc + "," + cell.lac + "," + cell.cid + ","
                        + cell.arfcn + ",0,0,0,0," + cell.power + ",0";
            default: return null;
        }
    }

    private String answer3G(String command) {
        switch (command) {
            case "AT": case "AT+COPS=2": case "AT+WS46=25": case "AT#CSURVF=1": return "";
            case "AT+GMM": return "LE910-EU V2";
            case "AT#CSURVC":
                return survey == null ? null : "Network survey started\r\n\r\n" + String.join("\r\n\r\n", survey)
                        + "\r\n\r\nNetwork survey ended";
            default: return null;
        }
    }

    /** A modem's reply: the echo, the answer's lines if any, then OK, or ERROR when it has none. */
    private static String modem(String command, String answer) {
        if (answer == null) return command + "\r\r\nERROR\r\n";
        return command + "\r\r\n" + (answer.isEmpty() ? "" : answer + "\r\n\r\n") + "OK\r\n";
    }

    /** Serves the box's end of the socket on a thread that lives as long as the link. */
    void serve(BluetoothSocket socket) {
        Thread thread = new Thread(() -> {
            InputStream in = shadowOf(socket).getOutputStreamSink();
            try (OutputStream out = shadowOf(socket).getInputStreamFeeder()) {
                long giveUp = System.currentTimeMillis() + 30000;
                while (!socket.isConnected()) {
                    if (System.currentTimeMillis() > giveUp) return;
                    Thread.sleep(10);
                }
                StringBuilder line = new StringBuilder();
                Deque<String> later = new ArrayDeque<>();
                long next = 0, step = 0;
                while (socket.isConnected()) {
                    if (!later.isEmpty() && System.currentTimeMillis() >= next) {
                        out.write(later.poll().getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        next += step;
                    }
                    if (in.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    line.append((char) in.read());
                    if (line.toString().endsWith("\r\n")) {
                        String reply = answer(line.substring(0, line.length() - 2));
                        // a survey that takes time sends its start now and the rest a part at a time
                        if (surveyMillis > 0 && line.toString().equals("#3G_AT#CSURVC\r\n")) {
                            later.addAll(Arrays.asList(reply.split("(?<=\r\n\r\n)")));
                            reply = later.poll();
                            step = surveyMillis / Math.max(1, later.size());
                            next = System.currentTimeMillis() + step;
                        }
                        out.write(reply.getBytes(StandardCharsets.US_ASCII));
                        out.flush();
                        line.setLength(0);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the link is gone
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }
}
