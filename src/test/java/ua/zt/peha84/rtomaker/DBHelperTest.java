/*
 * Robolectric tests of DBHelper alone, on the application's database. Each test inserts crafted
 * rows through insertCDMA or insert_RTO_Data_TELIT. It reads back the column view from
 * getDataCols() or the grouped lines from get_RTO(). Rows that fail a check never appear in either
 * result; no error is raised.
 */
package ua.zt.peha84.rtomaker;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.zt.peha84.rtomaker.db.DBHelper;

/** The database's rules: the 2G module's snapshot checks, the insert checks and the list grouping. */
@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

    private final DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());

    /**
     * Builds the pipe-separated string insertCDMA takes: a first part whose third comma field is
     * the quoted operator code, then the cell line, then the cced comma list.
     */
    private static String snapshot(String operator, String cposinfo, String cced) {
        return "|0,0,\"" + operator + "\"|" + cposinfo + "|" + cced;
    }

    @Test
    public void snapshotOfThe2GModuleIsStoredAsACdmaRow() {
        // The second-to-last cced field becomes the level: -70 here, and xx in the next snapshot
        // is stored as 0. The expected order puts that 0 row before the -70 one.
        db.insertCDMA(snapshot("25504", "1234,0,5678,50,28.658700,50.254700", "255,04,1234,5678,50,0,0,0,0,-70,0"));
        db.insertCDMA(snapshot("25504", "1234,0,5679,50,28.658700,50.254700", "255,04,1234,5679,50,0,0,0,0,xx,0"));

        assertEquals(List.of(List.of("ТОВ \"КП \"ІНТЕРТЕЛЕКОМ\"", "CDMA", "1234", "5679", "0", "25504"),
                List.of("ТОВ \"КП \"ІНТЕРТЕЛЕКОМ\"", "CDMA", "1234", "5678", "-70", "25504")), db.getDataCols());
    }

    @Test
    public void snapshotsThatFailTheChecksAreDropped() {
        String cell = "1234,0,5678,50,28.658700,50.254700";
        String cced = "255,04,1234,5678,50,0,0,0,0,-70,0";
        // Each insert breaks one check in turn: a four-digit operator code, operator code 25500,
        // LAC 0, cell ID 65535, a zero fourth cell field, a non-numeric coordinate, and a cced
        // list of ten fields instead of eleven.
        db.insertCDMA(snapshot("2550", cell, cced));
        db.insertCDMA(snapshot("25500", cell, cced));
        db.insertCDMA(snapshot("25504", "0,0,5678,50,28.658700,50.254700", cced));
        db.insertCDMA(snapshot("25504", "1234,0,65535,50,28.658700,50.254700", cced));
        db.insertCDMA(snapshot("25504", "1234,0,5678,0,28.658700,50.254700", cced));
        db.insertCDMA(snapshot("25504", "1234,0,5678,50,28.658700,north", cced));
        db.insertCDMA(snapshot("25504", cell, "255,04,1234,5678,50,0,0,0,0,-70"));

        assertEquals(List.of(), db.getDataCols());
    }

    @Test
    public void insertsRejectUnknownAndMalformedCells() {
        // Only this first row survives, and its one-digit MNC 1 comes out as 25501. The others
        // fail on LAC 65535, CID 0, a 4G CID of 2147483647, a two-digit MCC and a hex LAC.
        db.insert_RTO_Data_TELIT("2G", "255", "1", "6699", "15437", -75, "62", "raw");
        db.insert_RTO_Data_TELIT("2G", "255", "01", "65535", "15438", -75, "62", "raw");
        db.insert_RTO_Data_TELIT("2G", "255", "01", "6699", "0", -75, "62", "raw");
        db.insert_RTO_Data_TELIT("4G", "255", "01", "6699", "2147483647", -75, "62", "raw");
        db.insert_RTO_Data_TELIT("2G", "25", "01", "6699", "15439", -75, "62", "raw");
        db.insert_RTO_Data_TELIT("2G", "255", "01", "1A2B", "15440", -75, "62", "raw");

        assertEquals(List.of(List.of("ПрАТ \"ВФ Україна\"", "2G", "6699", "15437", "-75", "25501")), db.getDataCols());
    }

    @Test
    public void listGroupsCellsByOperatorTypeAndLacStrongestFirstSevenPerOperatorAndType() {
        // Eight 2G cells in LAC 100 at -61 to -68, then CID 8 again at -50, which is listed once
        // and first. With LAC 200 the operator shows seven 2G cells (six plus one), so CIDs 6 and
        // 7 are cut. The 3G row counts apart, and the unknown 260/02 shows as its MNC.
        for (int cid = 1; cid <= 8; cid++) {
            db.insert_RTO_Data_TELIT("2G", "255", "01", "100", String.valueOf(cid), -60 - cid, "62", "raw");
        }
        db.insert_RTO_Data_TELIT("2G", "255", "01", "100", "8", -50, "62", "raw");
        db.insert_RTO_Data_TELIT("2G", "255", "01", "200", "20", -55, "62", "raw");
        db.insert_RTO_Data_TELIT("3G", "255", "01", "100", "30", -90, "10700", "raw");
        db.insert_RTO_Data_TELIT("2G", "260", "02", "300", "40", -70, "62", "raw");

        assertEquals(List.of("ПрАТ \"ВФ Україна\" (2G) LAC: 100 CID: 8, 1, 2, 3, 4, 5",
                "ПрАТ \"ВФ Україна\" (3G) LAC: 100 CID: 30",
                "ПрАТ \"ВФ Україна\" (2G) LAC: 200 CID: 20",
                "02 (2G) LAC: 300 CID: 40"), db.get_RTO());
    }
}
