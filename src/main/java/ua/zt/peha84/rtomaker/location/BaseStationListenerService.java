/*
 * Scans the cells the phone's radio reports and, for each GSM, LTE and WCDMA cell, stores one row
 * through DBHelper.insert_RTO_Data_TELIT while also building a readable text dump that
 * onHandleIntent logs. Each start intent runs getCellularInfo once on the IntentService worker
 * thread. The DBHelper created in onCreate is the only shared state and is dropped in onDestroy.
 * For each stored cell the code passes a network tag ("2G", "3G" or "4G"), string forms of the
 * identity fields, the signal in dBm, a channel number and a comma-separated "TEL,…" line. CDMA
 * cells only go into the text, and other cell types are only logged.
 */
package ua.zt.peha84.rtomaker.location;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import timber.log.Timber;

import ua.zt.peha84.rtomaker.db.DBHelper;

/**
 * IntentService queues start intents and handles them one at a time on its own worker thread,
 * stopping itself once the queue is empty, so a scan started by an intent never runs on the main
 * thread.
 */
public class BaseStationListenerService extends IntentService {

    /**
     * Opened in onCreate and cleared in onDestroy; getCellularInfo dereferences it, so the scan
     * must run while the service is alive.
     */
    private DBHelper db;

    public BaseStationListenerService() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("NetworkBaseStationListenerService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        db = new DBHelper(this);

        Timber.d("onCreate");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Timber.d("onHandleIntent");
        // Any exception, including one from a database insert, ends the whole scan and is logged
        // with its details, so cells after the failing one are not read.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            // The returned dump is only logged at info level; the rows written during the call are
            // the lasting result.
            String data = getCellularInfo(telephonyManager);
            Timber.i(data);

        } catch (Exception ex) {
            Timber.e(ex, "     ERROR");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        db = null;

        Timber.d("onDestroy");
    }

    /**
     * Returns one text line per reported cell, with fields separated by "|" and each line ending
     * in a newline, and writes GSM, LTE and WCDMA cells to the database as a side effect. The text
     * is empty when coarse-location permission is missing, below API 17, or when the platform
     * reports no cells. The lint suppression covers the telephony calls, which the runtime
     * permission check below guards.
     */
    @SuppressLint("MissingPermission")
    public String getCellularInfo(TelephonyManager tm) {

        Timber.d("getCellularInfo");

        StringBuilder cellularInfo = new StringBuilder();
        db.getLocation();

        // if permissions
        if (ActivityCompat.checkSelfPermission(BaseStationListenerService.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Timber.d("  permissions is ok");

            // if OS version 17 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

                Timber.d("  Build.VERSION.SDK is ok");

                // getAllCellInfo can return null when cell data is unavailable; then nothing is
                // appended or stored.
                if (tm.getAllCellInfo() == null) {
                    Timber.d("getAllCellInfo returned null");
                } else {
                    for (CellInfo cellInfo : tm.getAllCellInfo()) {

                        // GSM cells keep their raw identity values, so the stored cell id and the
                        // one in the TEL line are the decimal getCid value unchanged.
                        if (cellInfo instanceof CellInfoGsm) {
                            CellInfoGsm gsm = (CellInfoGsm) cellInfo;
                            CellIdentityGsm gsm_cell = gsm.getCellIdentity();
                            cellularInfo.append("GSM|");
                            cellularInfo.append("gsm_cell.getMcc() = ").append(gsm_cell.getMcc()).append("|");
                            cellularInfo.append("gsm_cell.getMncString() = ").append(gsm_cell.getMnc()).append("|");
                            cellularInfo.append("gsm_cell.getLac() = ").append(gsm_cell.getLac()).append("|");
                            cellularInfo.append("gsm_cell.getCid() = ").append(gsm_cell.getCid()).append("|");

                            // Fields are not filtered here. The platform reports unknown values as
                            // Integer.MAX_VALUE, which insert_RTO_Data_TELIT refuses to store.
                            String mcc = String.valueOf(gsm_cell.getMcc());
                            String mnc = String.valueOf(gsm_cell.getMnc());
                            String lac = String.valueOf(gsm_cell.getLac());
                            String cid = String.valueOf(gsm_cell.getCid());
                            // Below API 24 the channel field stays "0" in both the row and the TEL
                            // line.
                            String arfcn = "0";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                arfcn = String.valueOf(gsm_cell.getArfcn());
                            }

                            // Example: mcc 255, mnc 1, lac 1234, cid 5678 and arfcn 0 give
                            // "TEL,255,1,1234,5678,0"; the mnc is not zero-padded here, unlike in
                            // the WCDMA branch.
                            String sdataFTP = "TEL," + mcc + "," + mnc + "," + lac + "," + cid + "," + arfcn;

                            CellSignalStrengthGsm gsmSignalStrength = gsm.getCellSignalStrength();
                            cellularInfo.append("gsm.getDbm() = ").append(gsmSignalStrength.getDbm()).append("|");
                            cellularInfo.append("gsm.getLevel() = ").append(gsmSignalStrength.getLevel()).append("|");
                            cellularInfo.append("gsm.getAsuLevel() = ").append(gsmSignalStrength.getAsuLevel()).append("\n");
                            // The signal strength in dBm is the only integer passed to the insert.
                            int rdb = gsmSignalStrength.getDbm();

                            db.insert_RTO_Data_TELIT("2G",mcc, mnc, lac,cid,rdb,arfcn,sdataFTP);

                        } else if (cellInfo instanceof CellInfoCdma) {
                            CellInfoCdma cdma = (CellInfoCdma) cellInfo;
                            CellIdentityCdma cdma_cell = cdma.getCellIdentity();
                            // A CDMA cell is added to the text only when its base station id is
                            // positive, and it is never stored in the database.
                            if(cdma_cell.getBasestationId()>0 ){
                                cellularInfo.append("CDMA|");
                                cellularInfo.append("cdma_cell.getSystemId() = ").append(cdma_cell.getSystemId()).append("|");
                                cellularInfo.append("cdma_cell.getNetworkId() = ").append(cdma_cell.getNetworkId()).append("|");
                                cellularInfo.append("cdma_cell.getBasestationId() = ").append(cdma_cell.getBasestationId()).append("|");
                                cellularInfo.append("cdma_cell.getLatitude() = ").append(cdma_cell.getLatitude()).append("|");
                                cellularInfo.append("cdma_cell.getLongitude() = ").append(cdma_cell.getLongitude()).append("|");

                                CellSignalStrengthCdma cdmaSignalStrength = cdma.getCellSignalStrength();
                                cellularInfo.append("cdma.getDbm() = ").append(cdmaSignalStrength.getDbm()).append("|");
                                cellularInfo.append("cdma.getLevel() = ").append(cdmaSignalStrength.getLevel()).append("|");
                                cellularInfo.append("cdma.getAsuLevel() = ").append(cdmaSignalStrength.getAsuLevel()).append("\n");
                            }

                        } else if (cellInfo instanceof CellInfoLte) {
                            CellInfoLte lte = (CellInfoLte) cellInfo;
                            CellIdentityLte lte_cell = lte.getCellIdentity();

                            cellularInfo.append("LTE|");
                            cellularInfo.append("lte_cell.getMccString() = ").append(lte_cell.getMcc()).append("|");
                            cellularInfo.append("lte_cell.getMncString() = ").append(lte_cell.getMnc()).append("|");
                            cellularInfo.append("lte_cell.getCi() = ").append(lte_cell.getCi()).append("|");
                            cellularInfo.append("lte_cell.getPci() = ").append(lte_cell.getPci()).append("|");
                            cellularInfo.append("lte_cell.getTac() = ").append(lte_cell.getTac()).append("|");

                            String mcc = String.valueOf(lte_cell.getMcc());
                            String mnc = String.valueOf(lte_cell.getMnc());
                            // LTE has no LAC, so the tracking area code fills the lac field of the
                            // row and the TEL line.
                            String lac = String.valueOf(lte_cell.getTac());
                            String cid = String.valueOf(lte_cell.getCi());
                            String zcid="0";

                            // split the cell id into its first 6 and last 2 hex digits
                            try {
                                // Example: Ci 11259154 is hex abcd12, padded to 00abcd12; the
                                // first six digits 00abcd give 43981 and the last two, 12, give
                                // 18. Because zcid is a String the two numbers are joined as text,
                                // giving "4398118". A parse failure in the outer block leaves zcid
                                // at "0".
                                String hex_cid=Integer.toHexString(Integer.parseInt(cid,10) );
                                while( hex_cid.length() < 8 ){
                                    hex_cid="0" + hex_cid;
                                }
                                if (hex_cid.length()>8){hex_cid="00000000";}
                                String hex_1 = hex_cid.substring(0, 6);
                                int hex2int1 = Integer.parseInt(hex_1, 16);
                                try{
                                    zcid = String.valueOf(hex2int1);
                                    zcid = zcid + Integer.parseInt(hex_cid.substring(6),16);
                                }catch(Exception ex){
                                    zcid = "0" + Integer.parseInt(hex_cid.substring(6),16);
                                }

                            }catch(Exception ex){
                                zcid="0";
                            }


                            // Below API 24 the EARFCN field stays "0".
                            String arfcn_lte = "0";
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                arfcn_lte = String.valueOf(lte_cell.getEarfcn());
                            }
                            // The TEL line and the stored row both carry the converted zcid, not
                            // the raw Ci that the text dump shows.
                            String sdataFTP = "TEL," + mcc + "," + mnc + "," + lac + "," + zcid + "," + arfcn_lte;

                            CellSignalStrengthLte lteSignalStrength = lte.getCellSignalStrength();
                            cellularInfo.append("lte.getDbm() = ").append(lteSignalStrength.getDbm()).append("|");
                            cellularInfo.append("lte.getLevel() = ").append(lteSignalStrength.getLevel()).append("|");
                            cellularInfo.append("lte.getAsuLevel() = ").append(lteSignalStrength.getAsuLevel()).append("\n");
                            int rdb = lteSignalStrength.getDbm();

                            db.insert_RTO_Data_TELIT("4G",mcc, mnc, lac, zcid,rdb,arfcn_lte,sdataFTP);

                        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && cellInfo instanceof CellInfoWcdma) {
                                CellInfoWcdma wcdma = (CellInfoWcdma) cellInfo;
                                CellIdentityWcdma wcdma_cell = wcdma.getCellIdentity();
                                cellularInfo.append("WCDMA|");
                                cellularInfo.append("wcdma_cell.getMccString() = ").append(wcdma_cell.getMcc()).append("|");
                                cellularInfo.append("wcdma_cell.getMncString() = ").append(wcdma_cell.getMnc()).append("|");
                                cellularInfo.append("wcdma_cell.getLac() = ").append(wcdma_cell.getLac()).append("|");
                                cellularInfo.append("wcdma_cell.getCid() = ").append(wcdma_cell.getCid()).append("|");
                                // The text shows 0 for the UARFCN below API 24.
                                cellularInfo.append("wcdma_cell.getUarfcn( = ").append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? wcdma_cell.getUarfcn() : 0).append("|");
                                cellularInfo.append("wcdma_cell.getPsc() = ").append(wcdma_cell.getPsc()).append("|");

                                String mcc = String.valueOf(wcdma_cell.getMcc());
                                String mnc = String.valueOf(wcdma_cell.getMnc());
                                // Single-digit MNCs are padded to two digits, so mnc 1 is stored
                                // as "01"; two- and three-digit values pass through unchanged.
                                if(mnc.length()==1){mnc = "0"+mnc;}
                                String lac = String.valueOf(wcdma_cell.getLac());
                                String cid = String.valueOf(wcdma_cell.getCid());
                                String zcid="0";

                                // keep only the last 4 hex digits of the cell id
                                try {
                                    // Example: cid 65601 is hex 10041, padded to 00010041; the
                                    // last four digits 0041 give zcid "65". A negative cid such as
                                    // -1 becomes ffffffff and yields 65535.
                                    String hex_cid=Integer.toHexString(Integer.parseInt(cid,10) );
                                    while( hex_cid.length() < 8 ){
                                        hex_cid="0" + hex_cid;
                                    }
                                    String hex_1 = hex_cid.substring(4, 8);
                                    int hex2int1 = Integer.parseInt(hex_1, 16);

                                    zcid = String.valueOf(hex2int1);

                                }catch(Exception ex){
                                    zcid="0";
                                }

                                // getUarfcn needs API 24; older devices store "0".
                                String arfcn = "0";
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    arfcn = String.valueOf(wcdma_cell.getUarfcn());
                                }
                                // As in the LTE branch, the stored cell id and the TEL line use
                                // the reduced zcid.
                                String sdataFTP = "TEL," + mcc + "," + mnc + "," + lac + "," + zcid + "," + arfcn;

                                CellSignalStrengthWcdma wcdmaSignalStrength = wcdma.getCellSignalStrength();
                                cellularInfo.append("wcdma.getDbm() = ").append(wcdmaSignalStrength.getDbm()).append("|");
                                cellularInfo.append("wcdma.getLevel() = ").append(wcdmaSignalStrength.getLevel()).append("|");
                                cellularInfo.append("wcdma.getAsuLevel() = ").append(wcdmaSignalStrength.getAsuLevel()).append("\n");
                                int rdb = wcdmaSignalStrength.getDbm();

                                db.insert_RTO_Data_TELIT("3G",mcc, mnc, lac, zcid,rdb,arfcn,sdataFTP);

                        } else {
                            // Cell types not matched above, including WCDMA below API 18, are only
                            // logged and are neither stored nor added to the text.
                            Timber.d("Unknown Network Type. [" + cellInfo.toString() + "]");
                        }
                    }
                }


            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                Timber.d("  Build.VERSION.SDK is ICE_CREAM_SANDWICH or higher");

                // Below API 17 only the serving cell location is read. This branch neither appends
                // to the text nor stores anything, so the result is empty on every path through
                // it.
                CellLocation cellLocation = tm.getCellLocation();
                if (cellLocation != null) {

                    Timber.d(cellLocation.toString());

                    Integer Lac = Integer.parseInt(cellLocation.toString().split(",")[1]);
                    Integer Cid = Integer.parseInt(cellLocation.toString().split(",")[0].replace("[", ""));
                } else {
                    Timber.d("updateCurrentCell: not even with getCellLocation");
                    // Returning here gives the same empty text as falling through to the end.
                    return cellularInfo.toString();
                }
            } else {
                Timber.d("  Build.VERSION.SDK is not ok...............");
            }

        } else {
            Timber.d("  permissions is not ok");
        }

        return cellularInfo.toString();
    }

}
