/*
 * Groups string tags for status and action messages with integer codes for program states. As
 * interface fields they are implicitly public static final, so any class can read them, and any
 * class that implements the interface can use them unqualified.
 */
package ua.zt.peha84.rtomaker;

public interface MessagesConstants {

    String SERVICE_RECEIVER     = "service_receiver";
    /**
     * ACTION_MAKE_RTO and the AM_ values are plain phrases with spaces, so anything matching on
     * them must use these exact strings.
     */
    String ACTION_MAKE_RTO = "Make RTO action";

    String SM_DEVICE_CHECK_BATTERY = "SM_DEVICE_CHECK_BATTERY";
    String SM_DEVICE_SETNAME = "SM_DEVICE_SETNAME";
    String SM_DEVICE_SETSERIAL = "SM_DEVICE_SETSERIAL";


    String AM_MAKE_RTO = "Make RTO";
    String AM_STOP_RTO = "Stop RTO";


    String SM_DEVICE_SEARCHING = "SM_DEVICE_SEARCHING";
    String SM_DEVICE_NOT_CONNECTED = "SM_DEVICE_NOT_CONNECTED";
    String SM_DEVICE_CONNECTING = "SM_DEVICE_CONNECTING";
    String SM_DEVICE_CONNECTED = "SM_DEVICE_CONNECTED";
    String SM_LOCATION_FINDED = "SM_LOCATION_FINDED";
    String SM_LOCATION_NOT_FINDED = "SM_LOCATION_NOT_FINDED";
    /**
     * Unlike the neighbouring SM_ tags, whose values repeat their names, these two values are
     * lowercase phrases.
     */
    String SM_BLUETOOTH_IS_NOT_PRESENT = "bluetooth is not present";
    String SM_BLUETOOTH_NEED_TURN_ON = "bluetooth need turn on";
    String SM_END_RTO = "SM_END_RTO";

    String SM_STATUS_SETUP = "SM_STATUS_SETUP";
    String SM_STATUS_SEARCHING = "SM_STATUS_SEARCHING";
    String SM_STATUS_SCAN = "SM_STATUS_SCAN";
    String SM_STATUS_CHECK_SIMCOM = "SM_STATUS_CHECK_SIMCOM";
    String SM_STATUS_CHECK_TELIT = "SM_STATUS_CHECK_TELIT";
    String SM_STATUS_ADDITIONAL_SETUP = "SM_STATUS_ADDITIONAL_SETUP";
    String SM_STATUS_END_RTO = "SM_STATUS_END_RTO";

    String SM_DEVICE_SIMCOM_NOT_APPLICABLE = "SM_DEVICE_SIMCOM_NOT_APPLICABLE";
    String SM_DEVICE_SIMCOM_OK = "SM_DEVICE_SIMCOM_OK";
    String SM_DEVICE_TELIT_NOT_APPLICABLE = "SM_DEVICE_TELIT_NOT_APPLICABLE";
    String SM_DEVICE_TELIT_OK = "SM_DEVICE_TELIT_OK";

    /**
     * State codes are not contiguous: 3 is skipped, the regular steps run 1 to 11, ending is 99,
     * and stop and exit are 998 and 999. Every value must stay distinct so that no two states can
     * be confused.
     */
    int STATE_PROGRAM_WAITING = 1;
    int STATE_PROGRAM_SETUP_VARIABLES = 2;
    int STATE_PROGRAM_SERCHING_DEVICE = 4;
    int STATE_PROGRAM_CONNECT_TO_DEVICE = 5;
    int STATE_PROGRAM_GET_DEVICE_NAME = 6;
    int STATE_PROGRAM_GET_DEVICE_SERIAL = 7;
    int STATE_PROGRAM_CHECK_SIMCOM = 8;
    int STATE_PROGRAM_CHECK_TELIT = 9;
    int STATE_PROGRAM_SCAN_CDMA = 10;
    int STATE_PROGRAM_SCAN_TELIT = 11;
    int STATE_PROGRAM_END_RTO = 99;
    int STATE_PROGRAM_STOP = 998;
    int STATE_PROGRAM_EXIT = 999;
    /**
     * Error codes form their own block. The general error is 300, and each specific failure counts
     * up by one from it, ending at 306.
     */
    int STATE_PROGRAM_ERROR = 300;
    int STATE_PROGRAM_ERROR_SEARCHING_DEVICE = 301;
    int STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE = 302;
    int STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME = 303;
    int STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL = 304;
    int STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED = 305;
    int STATE_PROGRAM_ERROR_MODULE_TELIT = 306;

}
