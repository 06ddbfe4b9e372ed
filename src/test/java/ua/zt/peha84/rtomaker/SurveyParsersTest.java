package ua.zt.peha84.rtomaker;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.zt.peha84.rtomaker.db.DBHelper;

/** The survey parsers' rules: which records of a #CSURVC output are stored, and as what. */
@RunWith(RobolectricTestRunner.class)
public class SurveyParsersTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Parses a whole survey output as the round does, for a box with this serial; returns the rows stored. */
    private List<List<String>> survey(String serial, String... records) throws Exception {
        ServiceMain service = Robolectric.buildService(ServiceMain.class).create().get();
        service.setConnectedDeviceSeial(serial);
        Method parse = ServiceMain.MyRun.class.getDeclaredMethod("proceedTelitAllScan", String.class);
        parse.setAccessible(true);
        parse.invoke(service.new MyRun(), "AT#CSURVC\r\r\nNetwork survey started\r\n\r\n"
                + String.join("\r\n\r\n", records) + "\r\n\r\nNetwork survey ended\r\n\r\nOK\r\n");
        return List.copyOf(new DBHelper(app).getDataCols());
    }

    @Test
    public void nm2TellsRecordsApartByCommasAndDecodesTheirFields() throws Exception {
        assertEquals(List.of(
                List.of("ПрАТ \"ВФ Україна\"", "2G", "6699", "15437", "-75", "25501"),
                List.of("ПрАТ \"ВФ Україна\"", "2G", "6699", "15440", "-80", "25501"),
                List.of("ПрАТ \"Київстар\"", "4G", "8000", "107187196", "-95", "25503"),
                List.of("ТОВ \"лайфселл\"", "3G", "8000", "11068", "-85", "25506")),
                survey("2019001-NM2A001",
                        "62,35,-75,0,255,01,1A2B,3C4D,0,1",
                        "32767,35,-80,0,255,01,1A2B,3C50,0,1",
                        "10700,-85,255,06,123,1A2B3C,1F40,0,0,0",
                        "1650,0,255,03,1A2,01A2B3C4,1F40,0,-95,0,0"));
    }

    @Test
    public void nm2DropsRecordsThatBreakTheRules() throws Exception {
        assertEquals(List.of(List.of("ПрАТ \"ВФ Україна\"", "2G", "6699", "15437", "-75", "25501")),
                survey("2019001-NM2A001",
                        "62,35,-75,0,255,01,1A2B,3C4D,0,1",
                        "12345,35,-75,0,255,01,1A2B,3C4E,0,1",      // arfcn of five digits
                        "62,35,-75,0,25,01,1A2B,3C4F,0,1",          // mcc of two digits
                        "62,35,-75,0,255,001,1A2B,3C50,0,1",        // mnc of three digits
                        "62,35,-75,0,255,01,FFFF,3C51,0,1",         // lac 65535
                        "62,35,-75,0,255,01,1A2B,3C52,0",           // eight commas
                        "10700,-8x,255,01,123,1A2B3C,1F40,0,0,0",   // power not a number
                        "1650,0,255,01,XYZ,01A2B3C4,1F40,0,-95,0,0")); // the field before cid not hex
    }

    @Test
    public void nm1TellsRecordsApartByArfcnAndStopsAtARecordWithoutAComma() throws Exception {
        assertEquals(List.of(
                List.of("ПрАТ \"ВФ Україна\"", "2G", "6699", "15437", "-75", "25501"),
                List.of("ПрАТ \"ВФ Україна\"", "3G", "8000", "11068", "-85", "25501")),
                survey("2018005-NM1B002",
                        "62,35,-75,0,255,01,1A2B,3C4D,0,1",
                        "10700,-85,255,01,123,1A2B3C,1F40,0,0,0",
                        "1650,0,255,01,1A2,01A2B3C4,1F40,0,-95,0,0", // by arfcn a 3G record, not of its shape
                        "777",
                        "62,35,-60,0,255,01,1A2B,3C4E,0,1"));
    }
}
