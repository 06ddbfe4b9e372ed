/*
 * Runs a foreground service that, on a "Make RTO action" broadcast, searches by Bluetooth
 * discovery for a device named NM plus three or four characters, binds SerialService to talk to
 * it, and steps a state machine on a one-thread executor: read name and serial, probe the modules
 * behind the #2G_ and #3G_ command prefixes, run network surveys and write the parsed cell records
 * to DBHelper. The receiver and the serial callbacks share fields with that worker: stateProgram
 * and forceStop steer it, device_NM_found reports discovery, connected tracks the link, and
 * inputString collects every received byte. Progress leaves as "service_receiver" broadcasts and
 * notification updates.
 */
package ua.zt.peha84.rtomaker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

import ua.zt.peha84.rtomaker.bt.SerialListener;
import ua.zt.peha84.rtomaker.bt.SerialService;
import ua.zt.peha84.rtomaker.bt.SerialSocket;
import ua.zt.peha84.rtomaker.db.DBHelper;
import ua.zt.peha84.rtomaker.location.BaseStationListenerService;

public class ServiceMain extends Service implements ServiceConnection, SerialListener {

    /**
     * One instance serves two registrations made in onCreate: the system Bluetooth broadcasts and
     * the app's own "Make RTO action" broadcast. It runs on the main thread and mostly just sets
     * fields (mDevice, device_NM_found, stateProgram, forceStop) that MyRun polls from its worker
     * thread, so anything decided here takes effect at the worker's next check rather than at
     * once.
     */
    private class MainServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // отримали інтент -> визначаємо що робити :)
            String action = intent.getAction();

            // отримали новий пристрій (від сервіса пошуку пристрої)
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Stays null when the intent carries no device or getName throws; the null branch
                // below then only logs, so such a device can never be chosen.
                String deviceName = null;

                if(device != null) {
                    try {
                        deviceName = device.getName();
                        Timber.d("device.getName() = %s", deviceName);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                if(device != null) {
                    try {
                        Timber.d("  device.getAddress() = %s", device.getAddress());
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // A device is taken only if its name starts with "NM" and is 5 or 6 characters
                // long: "NM123" and "NM1234" pass, while "NM12", "NM12345" and "xNM123" are
                // rejected.
                if (deviceName!=null) {

                    // перевірка що пристрій наш - на предмет правильності назви пристрою
                    if(deviceName.indexOf("NM") == 0 && ( deviceName.length() == 5 || deviceName.length() == 6 ) ) {
                        Timber.d("Find device+++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
                        // mDevice is the device connect() later wraps in a SerialSocket, and
                        // device_NM_found is the flag the SERCHING_DEVICE loop polls every 333 ms;
                        // cancelling discovery here lets that loop end well before its 20-second
                        // limit.
                        mDevice = device;

                        device_NM_found = true;

                        mBluetoothAdapter.cancelDiscovery();

                        // перевірка сполучений пристрій чи ще ні
                        switch (device.getBondState()) {
                            // The bond state is only logged: an unpaired device is still chosen,
                            // and the round goes on to connect to it.
                            case BluetoothDevice.BOND_NONE: Timber.e("Bluetooth device not paired!"); break;
                            case BluetoothDevice.BOND_BONDING: Timber.w("Bluetooth device pairing!"); break;
                            case BluetoothDevice.BOND_BONDED: Timber.d("Bluetooth device paired!"); break;
                        }


                    }

                } else {
                    Timber.d("  device name is null");
                }


            }



            // отримали інтент на початок процедури заповнення БД інфою
            if ("Make RTO action".equals(action)) {
                // A single intent may hold both extras. The start is handled first, so an intent
                // with both "Make RTO" and "Stop RTO" queues a round and marks it stopped at once;
                // that round's first pass then goes straight to STOP and EXIT.
                Timber.d("Make RTO action");
                // A request is taken only while no round runs and an adapter is present. The round
                // is queued even with Bluetooth off, and it then idles in state 1.
                if (intent.hasExtra("Make RTO") && stateProgram == 0 && mBluetoothAdapter != null) {


                    // перевірка на ввімкненість блютуза
                    if(!mBluetoothAdapter.isEnabled()) {
                        // Only the UI is told. Nothing in this service moves the round out of
                        // STATE_PROGRAM_WAITING later, and a new start is accepted only at state
                        // 0, so a "Stop RTO" request is needed before the next "Make RTO" can take
                        // effect.
                        Intent intentFrag = new Intent();
                        intentFrag.setAction("service_receiver");
                        intentFrag.putExtra("bluetooth need turn on", true);
                        sendBroadcast(intentFrag);

                        stateProgram = STATE_PROGRAM_WAITING;

                    } else {
                        stateProgram = STATE_PROGRAM_SETUP_VARIABLES;
                    }


                    // The executor has one thread, so rounds run one after another.
                    MyRun taskForBackground = new MyRun();
                    // execute returns at once and MyRun then runs on the executor's single worker,
                    // so the many fixed sleeps of a round never block the main thread that
                    // delivers these broadcasts and the binding callbacks.
                    es.execute(taskForBackground);
                }

                if (intent.hasExtra("Stop RTO")) {
                    // Both are set only while a round is active, so a stop while idle changes
                    // nothing.
                    if (stateProgram != 0) {
                        forceStop = true;
                        stateProgram = STATE_PROGRAM_STOP;
                    }
                }

            }


            // Pairing requests are only logged. The version guard matches the one in onCreate that
            // adds this action to the filter, since ACTION_PAIRING_REQUEST is available only from
            // KITKAT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {


                if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                    Timber.d("BluetoothDevice.ACTION_PAIRING_REQUEST");
                }


            }

        }
    }


    // --- Правила
    private enum Connected {False, Pending, True}


    //-----------------
    private SerialService service;
    /**
     * Tracks the serial link: connect() sets Pending before opening the socket, onSerialConnect
     * sets True, and disconnect() and onServiceDisconnected set False. send() drops every command
     * unless this is True, and MyRun's states read it to decide whether to wait, retry or go on.
     */
    private Connected connected = Connected.False;

    /**
     * Opened in onCreate; scanCDMA writes its joined replies here and the proceedData_Telit_*
     * methods write one row per accepted survey record.
     */
    private DBHelper db;
    /**
     * Every startForeground call in this class uses this one id, so each call replaces the single
     * visible notification instead of adding another.
     */
    private static final int FOREGROUNDS_NOTIFICATION_ID = 18070155;

    // блютуз адаптер
    private BluetoothDevice mDevice = null;
    /**
     * Null on hardware without Bluetooth. The start handler refuses requests while it is null,
     * which is why MyRun can call startDiscovery on it without a check.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * A pool of exactly one thread, built in onCreate and shut down in onDestroy, so queued rounds
     * run one after another and never overlap.
     */
    private ExecutorService es = null;

    // основной ресивер сообщений
    private MainServiceReceiver mainServiceReceiver;

    // connected device info
    private int vBattery = 0;
    /**
     * Set to true only when a module check succeeds (CDMA in CHECK_SIMCOM, Telit in CHECK_TELIT)
     * and cleared in SETUP_VARIABLES; scanCDMA acts only when both are true, and the survey only
     * when the Telit flag is.
     */
    private boolean connectedDeviceSupportCDMA = false;
    private boolean connectedDeviceSupportTelit = false;
    private String connectedDeviceName = null;
    /**
     * Fifteen characters cut from the reply to "SeRiAl"; GetDeviceVer reads its characters 8 to 10
     * to choose how survey records are classified. SETUP_VARIABLES resets it to the textView_empty
     * string resource.
     */
    private String connectedDeviceSeial = null;

    //инпут строка - из девайса
    private volatile String inputString;
    /**
     * Written by the receiver on the main thread and polled by the worker. It is cleared in
     * SETUP_VARIABLES and again after every search, so a device found in an earlier round cannot
     * end a new search at once.
     */
    public boolean device_NM_found = false;


    /**
     * Set by a "Stop RTO" request or by onDestroy; each pass of run() reads it at its start and in
     * the loop's while test, and run() clears it once the loop has ended.
     */
    public boolean forceStop = false;

    /**
     * 0 means no round is active, and the receiver starts one only at 0; run() sets it back to 0
     * just before unbinding. The codes are compared as numbers, so their order matters: the
     * watchdog tests for more than 9 and less than 99, which is only 10 and 11, and the module
     * checks test for less than 300.
     */
    public int stateProgram = 0;

    private static final int STATE_PROGRAM_WAITING = 1;
    private static final int STATE_PROGRAM_SETUP_VARIABLES = 2;
    private static final int STATE_PROGRAM_SERCHING_DEVICE = 4;
    private static final int STATE_PROGRAM_CONNECT_TO_DEVICE = 5;
    private static final int STATE_PROGRAM_GET_DEVICE_NAME = 6;
    private static final int STATE_PROGRAM_GET_DEVICE_SERIAL = 7;
    private static final int STATE_PROGRAM_CHECK_SIMCOM = 8;
    private static final int STATE_PROGRAM_CHECK_TELIT = 9;
    private static final int STATE_PROGRAM_SCAN_CDMA = 10;
    private static final int STATE_PROGRAM_SCAN_TELIT = 11;

    /**
     * Each error state only logs and moves to STATE_PROGRAM_STOP on its pass; STATE_PROGRAM_ERROR
     * also sleeps 500 ms first.
     */
    private static final int STATE_PROGRAM_ERROR_MODULE_TELIT = 306;
    private static final int STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED = 305;
    private static final int STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL = 304;
    private static final int STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME = 303;
    private static final int STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE = 302;
    private static final int STATE_PROGRAM_ERROR_SEARCHING_DEVICE = 301;
    private static final int STATE_PROGRAM_ERROR = 300;

    /**
     * STOP reposts the idle notification and moves to EXIT, and EXIT is assigned nowhere else, so
     * a round not ended by forceStop always leaves through STOP. END_RTO is the normal finish and
     * also goes to STOP.
     */
    private static final int STATE_PROGRAM_STOP = 998;
    private static final int STATE_PROGRAM_END_RTO = 99;
    private static final int STATE_PROGRAM_EXIT = 999;



    // обработчик наблюдения за спавнем нужного сервиса
    private Handler handlerBaseStationListenerService = null;



    /**
     * Returned from onBind; a client in the same process casts the binder and calls getService to
     * reach this instance and its public getters and fields, such as stateProgram.
     */
    class ServiceMainBinder extends Binder {
        ServiceMain getService() { return ServiceMain.this; }
    }

    // возвращает айпиБиндер для этого обьекта (для его интерфейса)
    // должен просто возвращять обьект, который реализует данный АйБиндер
    private final IBinder _binder = new ServiceMainBinder();

    /**
     * Registers the receiver, opens DBHelper, looks up the adapter and builds the executor.
     * Broadcasts reach the receiver on the main thread, the thread onCreate runs on, so a start
     * request can never be handled before es exists.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Timber.d("onCreate");

        db = new DBHelper(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }


        mainServiceReceiver = new MainServiceReceiver();
        registerReceiver(mainServiceReceiver, intentFilter);

        IntentFilter appIntentFilter = new IntentFilter();
        appIntentFilter.addAction("Make RTO action");
        // The same receiver is registered a second time for the app's own action, marked not
        // exported so broadcasts from other apps are not delivered to it. onDestroy's single
        // unregisterReceiver call removes both registrations.
        ContextCompat.registerReceiver(this, mainServiceReceiver, appIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);


        // проверка на блютуз модуль
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // проверка блютуз на доступность
        if (mBluetoothAdapter == null) {

            // Without an adapter the UI is told once, here; start requests are then ignored for
            // this service's whole lifetime.
            Timber.d("send SM_BLUETOOTH_IS_NOT_PRESENT");
            Intent sendIntent = new Intent();
            sendIntent.setAction("service_receiver");
            sendIntent.putExtra("bluetooth is not present", true);
            sendBroadcast(sendIntent);

        }


        // для потока посика
        es = Executors.newFixedThreadPool(1);
    }




    /**
     * Each start command reposts the idle notification and restarts the watchdog; during a round
     * the waiting text then shows until the worker's next notification update. START_NOT_STICKY
     * means the system does not recreate the service by itself after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Timber.d("onStartCommand" );

        Notification notification = null;

        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.notification_waiting_for_action), false, -1);
            } else {
                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.notification_waiting_for_action), false, -1);
            }

            // Failures to build or post the notification are logged and swallowed, so the watchdog
            // below is still scheduled.
            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
        } catch (Exception e) { Timber.e("ERROR Creating notification...");}

        // таймер для поиска нужного сервиса (если он убился)
        // A later start command replaces the watchdog of the one before.
        if (handlerBaseStationListenerService != null) handlerBaseStationListenerService.removeCallbacksAndMessages(null);
        // new Handler() attaches to the calling thread's looper, the main thread here. The
        // runnable first runs at once and then every 5000 ms, until onDestroy or the next start
        // command removes it.
        handlerBaseStationListenerService = new Handler();
        handlerBaseStationListenerService.post(new Runnable() {
            @Override
            public void run() {

                // Only states 10 (SCAN_CDMA) and 11 (SCAN_TELIT) fall in this range; with
                // stateProgram 9 or 99 nothing is started. startService on a service that is
                // already running just delivers another start command, so repeating it every 5
                // seconds brings BaseStationListenerService back if it stopped during a scan.
                if(stateProgram > STATE_PROGRAM_CHECK_TELIT && stateProgram < STATE_PROGRAM_END_RTO) {

                    Intent intent = new Intent(ServiceMain.this, BaseStationListenerService.class);
                    startService(intent);
                }

                // this is the anonymous Runnable, which re-posts itself through the field. If old
                // callbacks were left pending when the field is replaced, an old runnable would
                // post itself onto the new handler and two chains would run, which is why they are
                // removed first.
                handlerBaseStationListenerService.postDelayed(this, 5000);
            }
        });

        return Service.START_NOT_STICKY;

    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        Timber.d("onDestroy");

        // остановили все таймеры
        if (handlerBaseStationListenerService != null) {
            // Stops the watchdog first, so no new BaseStationListenerService start is issued while
            // the service shuts down.
            handlerBaseStationListenerService.removeCallbacksAndMessages(null);
            handlerBaseStationListenerService = null;
        }

        // A running round ends at its next while test, and the executor takes no more.
        forceStop = true;
        // shutdownNow interrupts the worker, but MyRun.sleep catches the interrupt and returns
        // early, so the current pass keeps running until the while test reads forceStop.
        es.shutdownNow();


        // отписка от блютуза
        Timber.d("unregisterReceiver(mReceiver);");
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; that is caught and logged.
            unregisterReceiver(mainServiceReceiver);
        } catch(Exception e) {
            Timber.e("Помилка (onDestroy -> unregisterReceiver): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        Timber.d("onUnbind" );
        return super.onUnbind(intent);
    }

    // обязательный метод - возвращает значение, которое получает ServiceConnection
    @Override
    public IBinder onBind(Intent intent) {
        Timber.d("onBind" );
        // Every binding client receives the same binder object.
        return _binder;
    }

    @Override
    public void onRebind(Intent intent) {
        Timber.d("onRebind" );
        super.onRebind(intent);
    }






    // НОТИФИКАЦИЯ
    private Notification buildForegroundNotificationGreaterOr26(String text, boolean addProgress, int value) {
        // The same id is passed to the builder below. createNotificationChannel with an id that
        // already exists does not add a second channel, so creating it on every update keeps
        // reusing one channel.
        String NOTIFICATION_CHANNEL_ID = "ua.zt.peha84.rtomaker";

        // On API 26 and above the channel's low importance, not the builder's PRIORITY_HIGH,
        // decides how the notification is presented.
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "RTO Maker Background Service", NotificationManager.IMPORTANCE_LOW);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

        notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_bs_grey)
                .setContentTitle(getString(R.string.notification_content_title))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setContentText(text); // -------------------- здесь меняем ТЕКСТ УВЕДОМЛЕНИЯ

        // A value of 0 to 100 gives a determinate bar at that percentage, a negative value an
        // indeterminate bar, and addProgress false no bar. For example (text, true, 15) shows 15
        // of 100, END_RTO's (text, true, -1) a moving bar, and the idle (text, false, -1) none.
        if(addProgress) {
            if(value >= 0)
                notificationBuilder.setProgress(100, value, false);
            else
                notificationBuilder.setProgress(100, 100, true);
        }

        return notificationBuilder.build();
    }


    private Notification buildForegroundNotificationLessThen26(String text, boolean addProgress, int value) {
        // Below API 26 NotificationCompat ignores the channel id; this variant also sets no
        // priority or category and uses a different small icon.
        String channelId = "ua.zt.peha84.rtomaker";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);

        builder
                .setOngoing(true)
                .setContentTitle(getString(R.string.notification_content_title))
                .setSmallIcon(R.drawable.ic_foreground)
                .setContentText(text); // -------------------- здесь меняем ТЕКСТ УВЕДОМЛЕНИЯ


        // Same progress rule as the API 26 variant: a negative value means an indeterminate bar.
        if(addProgress) {
            if(value >= 0)
                builder.setProgress(100, value, false);
            else
                builder.setProgress(100, 100, true);

        }

        return  builder.build();
    }



    /**
     * One instance per round, run on the executor's thread. progres keeps the notification
     * percentage between passes, and the helpers talk to the device only through send() and the
     * shared inputString, each waiting a fixed time for the reply.
     */
    class MyRun implements Runnable {
        int progres;

        MyRun() {
            Timber.d("MyRun create");
        }

        /**
         * Adds one percent per call and stops at 95. CHECK_TELIT sets progres to 15, so the first
         * scan update shows 16 and, after 80 calls, the bar stays at 95 until STOP or END_RTO
         * resets it to 0.
         */
        private void updateNotificationProgress() {
            if(progres < 95) {
                progres++;
                Notification notification = null;

                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.status_scan), true, progres);
                    } else {
                        notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.status_scan), true, progres);
                    }

                    startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
                } catch (Exception e) { Timber.e("ERROR Creating notification...");}
            }
        }

        /**
         * An interrupt, such as from shutdownNow, ends only the current sleep; catching
         * InterruptedException clears the thread's interrupt flag, so later sleeps wait their full
         * time.
         */
        private void sleep(int value) {
            try { TimeUnit.MILLISECONDS.sleep(value); }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }


        /**
         * Sends VBATT and reads the four chars after the keyword and one separator, so "VBATT
         * 3987" gives 3987. A non-numeric or shorter value keeps the previous reading, but the UI
         * is still notified.
         */
        private void checkBattery() {

            // run() calls this on every pass, so once connected the battery is re-read each pass
            // at a cost of 500 ms; when not connected it does nothing. It follows the pattern of
            // every command in MyRun: clear inputString, send, sleep, then treat whatever arrived
            // in that time as the reply.
            if (connected == Connected.True){

                Timber.d("CheckBattery");
                inputString = "";
                send("VBATT");
                sleep(500);

                if (inputString.length() > 0) {
                    if (inputString.contains("VBATT")) {

                        Timber.d("inputString = %s", inputString);

                        int index = inputString.indexOf("VBATT");
                        try {
                            inputString = inputString.substring(index + 6, index + 10);
                            setvBattery(Integer.parseInt(inputString));

                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            Timber.e("Don't check battery");
                        }


                        try {
                            // inputString is cleared in finally, so the battery reply cannot
                            // satisfy the next command's check even if the broadcast throws.
                            sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_CHECK_BATTERY", true));
                        } finally { inputString = ""; }
                    }
                }
            }
        }

        /**
         * One reply of the #2G_ module: its echo, the answer's lines, then OK or ERROR.
         */
        private static final String REPLY_SIMCOM = "AT[^\\r\\n]*\\r*\\n[\\s\\S]*?(?:OK|ERROR)\\r\\n";

        /**
         * Drops the #2G_ module's replies from inputString and keeps what else came in, such as
         * survey lines from the #3G_ module.
         */
        private void dropRepliesOfSIMCOM() {
            // Holds the same monitor as the synchronized receive(), so no chunk is appended
            // between reading inputString and writing the result. A reply still arriving, with no
            // OK or ERROR plus CRLF yet, does not match and stays. Example: "AT+COPS?\r\r\n+COPS:
            // 0\r\n\r\nOK\r\n" is removed whole; because the middle part matches lazily up to the
            // first OK or ERROR, any other lines received between that echo and its OK are removed
            // with it.
            synchronized (ServiceMain.this) { inputString = inputString.replaceAll(REPLY_SIMCOM, ""); }
        }

        // отправка команды модулю SIMCOM (префикс #2G_ добавляется здесь)
        private String sendCommandToSIMCOM(String command, String waitingKeyword) {
            // Five attempts by default; scanCDMA passes 3 for its third query.
            return sendCommandToSIMCOM(command, waitingKeyword, 5);
        }

        /**
         * Returns the text after the last occurrence of waitingKeyword and one following
         * character, cut at the first line break, or "" if no attempt saw both OK and the keyword.
         * The buffer is not cleared afterwards; the next call's dropRepliesOfSIMCOM removes the
         * complete replies.
         */
        private String sendCommandToSIMCOM(String command, String waitingKeyword, int countAttempts) {
            StringBuilder resultString = null;
            int counter = 0;
            do {
                counter++;

                // Only the module's earlier replies are dropped, so survey lines that the #3G_
                // module sent meanwhile stay for the survey.
                dropRepliesOfSIMCOM();
                // send does nothing when not connected, so then every attempt just sleeps one
                // second and the call returns "" after countAttempts seconds.
                send("#2G_" + command);

                sleep(1000);

                if (inputString.length() > 0) {
                    if (inputString.contains("OK") && inputString.contains(waitingKeyword)) {

                        resultString = new StringBuilder(inputString);

                        try {
                            // Trace with keyword "+COPS:": "AT+COPS?\r\r\n+COPS:
                            // 0,0,"ABC"\r\n\r\nOK\r\n" loses everything through "+COPS: ", leaving
                            // 0,0,"ABC" followed by "\r\n\r\nOK\r\n"; the "\n\r" cut leaves a
                            // trailing "\r", and the "\r" cut gives 0,0,"ABC". The echo never
                            // matches the keyword because it lacks the colon.
                            while (resultString.indexOf(waitingKeyword) >= 0)
                                resultString.replace(0, resultString.indexOf(waitingKeyword) + waitingKeyword.length() + 1, "");

                            while (resultString.indexOf("\n\r") >= 0)
                                resultString.replace(resultString.indexOf("\n\r"), resultString.length(), "");

                            while (resultString.indexOf("\n") >= 0)
                                resultString.replace(resultString.indexOf("\n"), resultString.length(), "");

                            while (resultString.indexOf("\r") >= 0)
                                resultString.replace(resultString.indexOf("\r"), resultString.length(), "");

                            // The first attempt that parses ends the loop; otherwise the command
                            // is sent again until countAttempts is reached.
                            break;

                        } catch (Exception e) { e.printStackTrace(); }

                    }

                }

            } while (counter < countAttempts);


            if (resultString != null) {
                return  resultString.toString();
            } else {
                return "";
            }
        }

      private void scanCDMA() {

        // Called from run() on every pass, from SCAN_CDMA, and three times per survey pass during
        // a survey's first minute. It does nothing until both module checks have passed, so before
        // CHECK_TELIT succeeds every call returns at once.
        if (connected == Connected.True) {

            if (connectedDeviceSupportCDMA && connectedDeviceSupportTelit) {
                // Each call also advances the notification by one percent and tells the UI a scan
                // is running.
                updateNotificationProgress();
                sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_SCAN", true));


              Timber.d("scanCDMA");


                // The record is "|" plus each result, so three failed queries give "|||" (3
                // characters) and are not stored; only a record over 40 characters is written. A
                // call takes about 3 seconds when each query answers at once and up to 13 (5 + 5 +
                // 3 attempts) when none does.
                String CDMAData = "";
                CDMAData += "|" + sendCommandToSIMCOM("AT+COPS?", "+COPS:");
                CDMAData += "|" + sendCommandToSIMCOM("AT+CPOSINFO?", "+CPOSINFO:");
                CDMAData += "|" + sendCommandToSIMCOM("AT+CCED=0,1", "+CCED:", 3);

              if (CDMAData.length() > 40) {
                // КДМА не пустий тому добавляємо в бд інфу!!!!
                db.insertCDMA(CDMAData);
              }

            }

        }
      }

      /**
       * Unlike sendCommandToSIMCOM this clears the whole buffer before each send, dropping any
       * pending #2G_ replies too. For a reply "AT+COPS=2\r\r\nOK\r\n" everything before the first
       * OK is removed and the rest is cut at the first line break, so the result is "OK"; without
       * OK in five one-second attempts it is "".
       */
      private String sendCommandToTELIT(String command) {
        StringBuilder resultString = null;
        int counter = 0;
        do {
          counter++;

          inputString = "";
          send("#3G_" + command);

            sleep(1000);

            if (inputString.length() > 0) {
                Timber.e("inputString = %s", inputString);
                if (inputString.contains("OK")) {
                    resultString = new StringBuilder(inputString);

                    try {
                        while (resultString.indexOf("OK") > 0)
                            resultString.replace(0, resultString.indexOf("OK"), "");

                        while (resultString.indexOf("\r\n") >= 0)
                            resultString.replace(resultString.indexOf("\r\n"), resultString.length(), "");

                        while (resultString.indexOf("\n") >= 0)
                            resultString.replace(resultString.indexOf("\n"), resultString.length(), "");

                        while (resultString.indexOf("\r") >= 0)
                            resultString.replace(resultString.indexOf("\r"), resultString.length(), "");

                        break;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } while (counter < 5);

        if (resultString != null) {



            return resultString.toString();
        } else {
            return "";
        }
      }

      /**
       * Runs three setup commands, starts a survey, collects its output until it ends, stalls or
       * ten minutes pass, and hands it to proceedTelitAllScan. Each setup command is tried up to
       * five times, each try being up to five one-second sends, so a silent module costs up to 25
       * seconds before false. Returns true whenever a started survey finished without ERROR, even
       * if no record was stored.
       */
      private boolean scanTELIT() {
          if(connected == Connected.True && connectedDeviceSupportTelit) {
            int counter;

            counter = 0;
            do {
                if (sendCommandToTELIT("AT+COPS=2").contains("OK")) {
                    break;
                }
                counter++;
            } while (counter < 5);

            // counter reaches 5 only when all five tries lacked OK; one success breaks out with a
            // smaller value.
            if (counter == 5) return false;






            counter = 0;
            do {
                if (sendCommandToTELIT("AT+WS46=25").contains("OK")) {
                    break;
                }
                counter++;
            } while (counter < 5);
            if (counter == 5) return false;

            counter = 0;
            do {
                if (sendCommandToTELIT("AT#CSURVF=1").contains("OK")) {
                    break;
                }
                counter++;
            } while (counter < 5);
            if (counter == 5) return false;



            // The survey start is sent directly because its reply is not a single OK answer. The
            // buffer is then taken and cleared under the lock, so survey lines arriving later are
            // moved into _inputString by the loop below.
            inputString = "";
            send("#3G_AT#CSURVC");
            sleep(1000);
            long _currTime;

            StringBuilder _inputString;
            synchronized (ServiceMain.this) {
                _inputString = new StringBuilder(inputString);
                inputString = "";
            }
            if (_inputString.toString().contains("Network survey started")) {
                Timber.w("Scan begin successful, waiting...");
                _currTime = System.currentTimeMillis();
                // Besides the stated limits, the loop also ends when the collected text contains
                // "OK". Each pass moves newly received text into _inputString under the lock
                // before its checks, so the next while test sees it.
                int counterProgress = 0;
                boolean flag = false;
                // ждём не дольше 10 минут, до конца сканирования или пока данные не перестанут приходить
                while ((_currTime + 600000) >= System.currentTimeMillis()
                        && !_inputString.toString().contains("Network survey ended")
                        && !_inputString.toString().contains("OK")
                        && !flag) {

                    Timber.w("(_currTime + 600000) = %s (>=) System.currentTimeMillis() = %s, (1)-(2) = %s", (_currTime + 600000), System.currentTimeMillis(), (_currTime + 600000)-System.currentTimeMillis());
                    Timber.w("_inputString = %s", _inputString);
                    updateNotificationProgress();
                    sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_SCAN", true));
                    // добавляем то что пришло в _inputString
                    synchronized (ServiceMain.this) {
                        _inputString.append(inputString);
                        inputString = "";
                    }

                    // Stall check: the loop ends when no text came in since the previous pass and
                    // over 100 characters have been collected. Example: lengths 80 then 80 keep
                    // going, since 80 is not over 100; lengths 250 then 250 set flag, and the
                    // while test ends the loop.
                    if (counterProgress == _inputString.length() && counterProgress > 100) flag = true;

                    // An ERROR anywhere in the survey text returns false at once; the collected
                    // text is not parsed and the survey does not count as completed.
                    if (_inputString.toString().contains("ERROR")) return false;

                    counterProgress = _inputString.length();


                    if (_inputString.toString().contains("Network survey ended")) {
                        break;
                    }


                    // For the first 60 seconds after the survey started, a device with CDMA runs
                    // three scanCDMA calls per pass, about 3 seconds or more each, then a 1 second
                    // pause; after that each pass sleeps 10 seconds. Without CDMA each pass sleeps
                    // 5 seconds. Example: a pass at 45 seconds queries CDMA, a pass at 70 seconds
                    // sleeps.
                    if (connectedDeviceSupportCDMA) {
                        if ((_currTime + 60000) <= System.currentTimeMillis()) {
                            sleep(10000);
                        } else {
                            scanCDMA();
                            scanCDMA();

                            scanCDMA();

                            // Drops the 2G replies left in inputString, so only survey lines are
                            // appended to the survey buffer on the next pass.
                            dropRepliesOfSIMCOM();
                            sleep(1000);
                        }
                    } else {
                        sleep(5000);

                    }


                }

                Timber.w(_inputString.toString());
                // Parsing runs whichever way the loop ended: survey end, OK, stall or the
                // ten-minute limit.
                proceedTelitAllScan(_inputString.toString());

                return true;
            } else {
                Timber.d("Scan begin unsuccessful!!!!!!!!! _inputString=%s", _inputString.toString());

                return false;
            }

          }
          return false;
      }

      /**
       * Returns characters 8 to 10 of the stored serial, or "" when it is empty. Example: a serial
       * "1234567-NM2-001" gives "NM2", which makes proceedTelitAllScan classify records by comma
       * count.
       */
      private String GetDeviceVer() {
        String res = "";

            if(getConnectedDeviceSeial().length() > 0){
                res =  getConnectedDeviceSeial().substring(8, 11);
            }
        return res;
      }

      /**
       * Cleans the raw survey text, splits it into records and passes each record to the 2G, 3G or
       * 4G parser, which stores it if its fields check out. Records are separated by blank lines:
       * two or three CRLFs in a row become ";" and the text between them is one record.
       */
      private void proceedTelitAllScan(String outputInfo) {
          String[] commas;
          char[] letters;
          int countCommas;

          Timber.e("**************************************************************************************************************************************************************************");
          Timber.e("**************************************************************************************************************************************************************************");
          Timber.e("**************************************************************************************************************************************************************************");
          Timber.w("RESULT: %s", outputInfo);
          Timber.e("**************************************************************************************************************************************************************************");
          Timber.e("**************************************************************************************************************************************************************************");
          Timber.e("**************************************************************************************************************************************************************************");



          int beginRestOfScan = -1;
          int endRestOfScan = -1;


            try {
                // The three checks run longest first, so a blank line made of two or three CRLFs
                // is stepped over whole and kept for the split below; only a lone CRLF is taken
                // out. The loop bound is re-read on each pass because the string shrinks.
                for (int i = 0; i < outputInfo.length() - 6; i++) {

                    if (beginRestOfScan==-1) {
                        // beginRestOfScan becomes the index of the first digit (characters 48 to
                        // 57), so leading text such as "Network survey started" is cut off by the
                        // substring below.
                        if (outputInfo.charAt(i) > 47 && outputInfo.charAt(i) < 58) {
                            beginRestOfScan = i;
                        }
                    }


                    if((i+6)<outputInfo.length()) {
                        if( (outputInfo.charAt(i) == '\r') && (outputInfo.charAt(i+1) == '\n') && (outputInfo.charAt(i+2) == '\r') &&
                                (outputInfo.charAt(i+3) == '\n') && (outputInfo.charAt(i+4) == '\r')&& (outputInfo.charAt(i+5) == '\n'))
                        {
                            i=i+5;
                        }
                        else if((outputInfo.charAt(i) == '\r') && (outputInfo.charAt(i+1) == '\n') &&
                                (outputInfo.charAt(i+2) == '\r')&& (outputInfo.charAt(i+3) == '\n'))
                        {
                            i=i+3;
                        }
                        else if(outputInfo.charAt(i) == '\r' && outputInfo.charAt(i+1) == '\n' ) {
                            // одиночный перевод строки убираем вместе с предыдущим символом
                            outputInfo = outputInfo.substring(0, i-1) + outputInfo.substring(i+2);
                            // After the removal the character that followed the CRLF sits at index
                            // i-1, and moving i back by two lets the loop's i++ resume there.
                            i=i-2;
                        }
                    }
                }

                int length = outputInfo.length();
                // Walking down from the end but keeping only the first hit, endRestOfScan ends
                // just after the last digit, so trailing non-digit text such as a final OK line is
                // cut off too.
                for (int i = length; i>0; i--) {
                    if (endRestOfScan==-1) {
                        if (outputInfo.charAt(i - 1) > 47 && outputInfo.charAt(i - 1) < 58) {
                            endRestOfScan = i;
                        }
                    }
                }



                // If either index stays -1 because the text has no digit, substring throws; the
                // exception is logged and the split below still runs on the text as it stood.
                outputInfo = outputInfo.substring(beginRestOfScan, endRestOfScan);


                // Three CRLFs are replaced before two; the other order would turn three into ";"
                // followed by a stray CRLF.
                outputInfo = outputInfo.replaceAll("\\r\\n\\r\\n\\r\\n",";");
                outputInfo = outputInfo.replaceAll("\\r\\n\\r\\n",";");

            } catch (Exception e) {
                Timber.e("Помилка при обробці результатів сканування: class = " + e.getClass().getName() + "; message = " + e.getMessage());
            }


            try {
                if(outputInfo.contains(";")) {
                    // Text with no ";", such as a survey holding a single record, stores nothing.
                    commas = outputInfo.split(";");

                    // How a record is classified depends on the version from GetDeviceVer: NM1 by
                    // the first field's value, NM2 by the number of commas. A version with neither
                    // stores nothing. The commas are counted for every record, though only the NM2
                    // branch uses them.
                    for(String s : commas) {
                        countCommas = 0;
                        letters = s.toCharArray();
                        for(char c : letters) {
                            if(c == ',')countCommas++;
                        }



                      // NM1: 2G / 3G по значению uarfcn
                      if (GetDeviceVer().contains("NM1")) {

                        int _uARFCN = 0;
                        String str;

                        try {
                          // A record without a comma ends the whole method, so the records after
                          // it are not parsed.
                          str = s.substring(0, s.indexOf(","));
                        } catch (Exception e) {
                          Timber.e("Помилка (proceedTelitAllScan -> uarfcn): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
                          return;
                        }

                        try {
                          _uARFCN = Integer.parseInt(str, 10);
                        } catch (Exception e) {
                          _uARFCN = 0;
                        }


                        // Examples: a first field of 10700 goes to the 3G parser; 62, or a value
                        // that does not parse and so counts as 0, goes to the 2G parser.
                        if (_uARFCN > 1024) {
                          proceedData_Telit_3G(s);
                        }else{
                          proceedData_Telit_2G(s);
                        }



                      }



                      // NM2: 2G / 3G / 4G по количеству запятых
                      if (GetDeviceVer().contains("NM2")) {
                          // Exactly 10 commas means a 4G record and 9 a 2G or 3G one; any other
                          // count is skipped.
                          if (countCommas == 10) {
                              Timber.i("4G - " + s + " - " + countCommas);
                              proceedData_Telit_4G(s);
                          }
                          if (countCommas == 9) {
                              // A 3G record has a five-character first field followed by a
                              // negative value, so "10663,-85,..." has its comma at 5 and its
                              // minus at 6 and goes to the 3G parser, while "62,-70,..." goes to
                              // 2G.
                              if (s.indexOf("-") == 6 && s.indexOf(",") == 5) {
                                  Timber.i("3G - " + s + "; - countCommas = " + countCommas);
                                  proceedData_Telit_3G(s);
                              } else {
                                  Timber.i("2G - " + s + "; - countCommas = " + countCommas);
                                  proceedData_Telit_2G(s);
                              }
                          }
                      }
                    }
                }

            } catch (Exception e) {
                Timber.e("Помилка при підрахуванні ком: class = " + e.getClass().getName() + "; message = " + e.getMessage());
            }


          Timber.i("**************************************************************************************************************************************************************************");
          Timber.i("**************************************************************************************************************************************************************************");
          Timber.i("**************************************************************************************************************************************************************************");



      }

      /**
       * Reads fields by position, each ended by a comma: 0 uARFCN (decimal), 1 skipped, 2 power
       * (decimal), 3 skipped, 4 mcc, 5 mnc, 6 lac (hex), 7 cid (hex). Example:
       * "62,a,-70,b,250,01,1A2B,3C4D,..." gives uARFCN 62, power -70, mcc 250, mnc 01, lac 6699
       * and cid 15437, stored with the raw record. A parsed field with no comma after it makes
       * substring throw, and the record is dropped.
       */
      private void proceedData_Telit_2G(String inputString) {
          String command = inputString;

          int uARFCN = 0;
          String uARFCN_String = "";
          boolean uARFCN_CORRECT = true;
          int power = 0;
          boolean power_CORRECT = true;
          int mcc = 0;
          String mcc_String = "";
          boolean mcc_CORRECT = true;
          int mnc = 0;
          String mnc_String = "";
          boolean mnc_CORRECT = true;
          int lac = 0;
          String lac_String = "";
          int cid = 0;
          String cid_String = "";





          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              // Text containing 32767 is taken as 32767 and stays valid; any other text longer
              // than four characters is marked invalid. Example: "62" passes, "12345" fails.
              if(str.contains("32767")) str = "32767";
              if(str.length() > 4 && !str.equals("32767")) uARFCN_CORRECT = false;

              try { uARFCN = Integer.parseInt(str, 10); }
              catch (Exception e) { uARFCN_CORRECT = false; }

              uARFCN_String = String.valueOf(uARFCN);



          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_2G -> uarfcn): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          // пропускаем поле после uarfcn
          command = command.substring(command.indexOf(",") + 1);

          String powerStr = "";
          try {
              powerStr = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);
          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_2G -> power): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }

          try { power = Integer.parseInt(powerStr, 10); }
          catch (Exception e) { power_CORRECT = false; }

          // пропускаем поле после power
          command = command.substring(command.indexOf(",") + 1);


          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              // The mcc must be three characters and decimal. Leading zeros are lost in parsing,
              // so "001" becomes "1" and later fails the length-3 check.
              if(str.length() != 3) mcc_CORRECT = false;

              try { mcc = Integer.parseInt(str, 10); }
              catch (Exception e) { mcc_CORRECT = false; }

              mcc_String = String.valueOf(mcc);
          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_2G -> mcc): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }





          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              if(str.length() != 2) mnc_CORRECT = false;

              try { mnc = Integer.parseInt(str, 10); }
              catch (Exception e) { mnc_CORRECT = false; }

              mnc_String = String.valueOf(mnc);

              // Restores a lost leading zero: "05" parses to 5, which is written back as "05".
              if (mnc_String.length() == 1) mnc_String = "0" + mnc_String;

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_2G -> mnc): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              // lac and cid are read as hex and stored as decimal text: "1A2B" becomes 6699.
              lac = Integer.parseInt(str, 16);

              lac_String = String.valueOf(lac);

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_2G -> lac): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          try {
              String str = command.substring(0, command.indexOf(","));

              cid = Integer.parseInt(str, 16);
              cid_String = String.valueOf(cid);

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_2G -> cid): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


              // A record is stored only when every flag holds, every string is non-empty, the mcc
              // has 3 and the mnc 2 characters; otherwise it is logged and skipped.
              if (uARFCN_CORRECT &&
                      power_CORRECT &&
                      mcc_CORRECT &&
                      mnc_CORRECT &&
                      power > -999 &&
                      mcc_String.length() == 3 &&
                      mnc_String.length() == 2 &&
                      lac_String.length() > 0 &&
                      cid_String.length() > 0 &&
                      uARFCN_String.length() > 0) {

                  db.insert_RTO_Data_TELIT("2G", mcc_String, mnc_String, lac_String, cid_String, power, uARFCN_String, inputString);

                  Timber.i("║--------- db.insert_RTO_Data(2G, " + mcc_String + ", " + mnc_String + ", " + lac_String + ", " + cid_String + ", " + power + ", " + uARFCN_String + ", " + inputString + ");");
              } else {
                  Timber.e("║ not add type_op = 2G, mcc = " + mcc_String + ", mnc = " + mnc_String + ", lac = " + lac_String + ", cid = " + cid_String + ", power = " + power + ", arfcn = " + uARFCN_String);
              }

      }

      /**
       * Field order differs from 2G: 0 uARFCN (exactly five characters), 1 power, 2 mcc, 3 mnc, 4
       * skipped, 5 cid (hex), 6 lac (hex, followed by a comma). Only the low four hex digits of
       * the cid are kept, as decimal.
       */
      private void proceedData_Telit_3G(String inputString) {
          String command = inputString;

          StringBuilder cid_String_dec = new StringBuilder();
          StringBuilder cid_String_hex;

          int uARFCN = 0;
          String uARFCN_String = "";
          boolean uARFCN_CORRECT = true;
          int power = 0;
          boolean power_CORRECT = true;
          int mcc = 0;
          String mcc_String = "";
          boolean mcc_CORRECT = true;
          int mnc = 0;
          String mnc_String = "";
          boolean mnc_CORRECT = true;
          int lac = 0;
          String lac_String = "";
          boolean lac_CORRECT = true;
          int cid = 0;
          boolean cid_CORRECT = true;


          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              // Example: "10663" passes, "1066" fails.
              if(str.length() == 5) uARFCN_CORRECT = true;
              else uARFCN_CORRECT = false;

              try { uARFCN = Integer.parseInt(str, 10); }
              catch (Exception e) { uARFCN_CORRECT = false; }

              uARFCN_String = String.valueOf(uARFCN);



          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_3G -> uarfcn): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          String powerStr = "";
          try {
              powerStr = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);
          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_3G -> power): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }

          try { power = Integer.parseInt(powerStr, 10); }
          catch (Exception e) { power_CORRECT = false; }



          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);


              if(str.length() != 3) mcc_CORRECT = false;

              try { mcc = Integer.parseInt(str, 10); }
              catch (Exception e) { mcc_CORRECT = false; }

              mcc_String = String.valueOf(mcc);
          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_3G -> mcc): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }



          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              if(str.length() != 2) mnc_CORRECT = false;

              try { mnc = Integer.parseInt(str, 10); }
              catch (Exception e) { mnc_CORRECT = false; }

              mnc_String = String.valueOf(mnc);

              if (mnc_String.length() == 1) mnc_String = "0" + mnc_String;

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_3G -> mnc): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          // пропускаем поле после mnc
          command = command.substring(command.indexOf(",") + 1);


          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              cid_String_hex = new StringBuilder(str);


              while (cid_String_hex.length() < 8) cid_String_hex.insert(0, "0");

              // The cid is left-padded to eight hex digits and digits 4 to 7 are parsed. Example:
              // "1A2B3C" becomes "001A2B3C", whose "2B3C" gives 11068.
              cid_String_dec = new StringBuilder(String.valueOf(Integer.parseInt(cid_String_hex.substring(4, 8), 16)));

              try { cid = Integer.parseInt(cid_String_dec.toString(), 10); }
              catch (Exception e) { cid_CORRECT = false; }

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_3G -> cid): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }




          try {
              String str = command.substring(0, command.indexOf(","));

              lac = Integer.parseInt(str, 16);

              lac_String = String.valueOf(lac);

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_3G -> lac): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          try { lac = Integer.parseInt(lac_String, 10);}
          catch (Exception e) {lac_CORRECT = false;}




              // Same acceptance rule as 2G, with the cid taken from its decimal text.
              if (uARFCN_CORRECT &&
                      power_CORRECT &&
                      mcc_CORRECT &&
                      mnc_CORRECT &&
                      cid_CORRECT &&
                      lac_CORRECT &&
                      power > -999 &&
                      mcc_String.length() == 3 &&
                      mnc_String.length() == 2 &&
                      lac_String.length() > 0 &&
                      cid_String_dec.length() > 0 &&
                      uARFCN_String.length() > 0) {

                  db.insert_RTO_Data_TELIT("3G", mcc_String, mnc_String, lac_String, cid_String_dec.toString(), power, uARFCN_String, inputString);

                  Timber.i("║--------- db.insert_RTO_Data(3G, " + mcc_String + ", " + mnc_String + ", " + lac_String + ", " + cid_String_dec + ", " + power + ", " + uARFCN_String + ", " + inputString + ");");
              } else {
                  Timber.i("║ not add type_op = 3G, mcc = " + mcc_String + ", mnc = " + mnc_String + ", lac = " + lac_String + ", cid = " + cid_String_dec + ", power = " + power + ", arfcn = " + uARFCN_String);
              }

      }

      /**
       * 4G layout: 0 uARFCN (decimal, any length), 1 skipped, 2 mcc, 3 mnc, 4 a hex field that is
       * only checked, 5 cid (hex), 6 lac (hex), 7 skipped, 8 power (decimal, followed by a comma).
       */
      private void proceedData_Telit_4G(String inputString) {
          String command = inputString;

          StringBuilder cid_String_hex;
          StringBuilder cid_String_dec = new StringBuilder();
          int uARFCN = 0;
          String uARFCN_String = "";
          boolean uARFCN_CORRECT = true;
          int power = 0;
          boolean power_CORRECT = true;
          int mcc = 0;
          String mcc_String = "";
          boolean mcc_CORRECT = true;
          int mnc = 0;
          String mnc_String = "";
          boolean mnc_CORRECT = true;
          int lac = 0;
          String lac_String = "";
          int cid = 0;
          boolean cid_CORRECT = true;

          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              try { uARFCN = Integer.parseInt(str, 10); uARFCN_CORRECT = true;}
              catch (Exception e) { uARFCN_CORRECT = false; }

              uARFCN_String = String.valueOf(uARFCN);



          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_4G -> uarfcn): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          // пропускаем поле после uarfcn
          command = command.substring(command.indexOf(",") + 1);


          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              if(str.length() != 3) mcc_CORRECT = false;

              try { mcc = Integer.parseInt(str, 10); }
              catch (Exception e) { mcc_CORRECT = false; }

              mcc_String = String.valueOf(mcc);
          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_4G -> mcc): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }




          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              if(str.length() != 2) mnc_CORRECT = false;

              try { mnc = Integer.parseInt(str, 10); }
              catch (Exception e) { mnc_CORRECT = false; }

              mnc_String = String.valueOf(mnc);

              if (mnc_String.length() == 1) mnc_String = "0" + mnc_String;

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_4G -> mnc): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


          // поле перед cid: только проверяем, что это hex-число
          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              while (str.length() < 8) str = "0" + str;

              // The value is discarded; a field that does not parse as hex drops the whole record.
              Integer.parseInt(str, 16);

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_4G -> cid): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }



          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              cid_String_hex = new StringBuilder(str);


              while (cid_String_hex.length() < 8) cid_String_hex.insert(0, "0");


              // A cid longer than eight hex digits is replaced by eight zeros.
              if (cid_String_hex.length() > 8) cid_String_hex = new StringBuilder("00000000");



              // The first six hex digits give one decimal number and the last two are appended as
              // a second. Example: "1A2B3C4" pads to "01A2B3C4"; "01A2B3" gives 107187 and "C4"
              // gives 196, so the cid text is "107187196".
              int cid_String_hex_int = Integer.parseInt(cid_String_hex.substring(0, 6), 16);

              cid_String_dec = new StringBuilder(String.valueOf(cid_String_hex_int));

              try {
                  cid = Integer.parseInt(cid_String_dec.toString(), 10);
              }catch (Exception e) {
                  cid_CORRECT = false;
              }

              cid_String_dec.append(Integer.parseInt(cid_String_hex.substring(6, 8), 16));

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_4G -> cid): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }




          try {
              String str = command.substring(0, command.indexOf(","));
              command = command.substring(command.indexOf(",") + 1);

              lac = Integer.parseInt(str, 16);

              lac_String = String.valueOf(lac);


          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_4G -> lac): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }



          // пропускаем поле после lac
          command = command.substring(command.indexOf(",") + 1);

          // The power field must still be followed by a comma, so a record ending right after
          // power is dropped.
          try {
              String str = command.substring(0, command.indexOf(","));

              try { power = Integer.parseInt(str, 10);}
              catch (Exception e) { power_CORRECT = false; }

          } catch (Exception e) {
              Timber.e("Помилка (proceedData_Telit_4G -> power): class=" + e.getClass().getName() + "; Message = " + e.getMessage());
              return;
          }


              // Same acceptance rule as 2G and 3G.
              if (uARFCN_CORRECT &&
                      mcc_CORRECT &&
                      mnc_CORRECT &&
                      cid_CORRECT &&
                      power_CORRECT &&
                      power > -999 &&
                      mcc_String.length() == 3 &&
                      mnc_String.length() == 2 &&
                      lac_String.length() > 0 &&
                      cid_String_dec.length() > 0 &&
                      uARFCN_String.length() > 0) {

                  db.insert_RTO_Data_TELIT("4G", mcc_String, mnc_String, lac_String, cid_String_dec.toString(), power, uARFCN_String, inputString);

                  Timber.i("║--------- db.insert_RTO_Data(4G, " + mcc_String + ", " + mnc_String + ", " + lac_String + ", " + cid_String_dec + ", " + power + ", " + uARFCN_String + ", " + inputString + ");");
              } else {
                  Timber.i("║ not add type_op = 4G, mcc = " + mcc_String + ", mnc = " + mnc_String + ", lac = " + lac_String + ", cid = " + cid_String_dec + ", power = " + power + ", arfcn = " + uARFCN_String);
              }

      }

        /**
         * Each pass sleeps 500 ms, applies a pending stop, polls the battery, runs scanCDMA, then
         * handles the current state once. States change only by assignment inside the cases, so a
         * case that assigns nothing simply runs again on the next pass. After the loop the UI is
         * told the round ended, forceStop and stateProgram are reset, and the serial service is
         * unbound.
         */
        @Override
        public void run() {
            int tryC = 0;
            int maxTries = 10;
            int completeTelitScans = 0;

            do {
                sleep(500);
                // Takes effect if a stop arrived during this pause. A stop arriving later ends the
                // loop at the while test after the current pass.
                if(forceStop) stateProgram = STATE_PROGRAM_STOP;

                Timber.d("*********************************************************** connected = %s, ", connected);

                if(service == null) {
                    Timber.d("     service is null");
                } else {
                    Timber.d("     service not null");
                }



                // Both run before the switch in every state. checkBattery adds 500 ms to each pass
                // once connected, and scanCDMA adds about 3 seconds or more once both modules are
                // confirmed.
                checkBattery();
                scanCDMA();



                switch (stateProgram) {
                    // Reposts the idle notification, resets progres, and is the only case that
                    // sets EXIT.
                    case STATE_PROGRAM_STOP:
                        Timber.d("STATE_PROGRAM_STOP");

                        try {
                            Notification notification = null;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.notification_waiting_for_action), false, -1);
                            } else {
                                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.notification_waiting_for_action), false, -1);
                            }

                            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
                            progres = 0;

                        } catch (Exception e) { Timber.e("ERROR Creating notification...");}

                        stateProgram = STATE_PROGRAM_EXIT;
                        break;


                    // Each pass here only sleeps and logs; a "Stop RTO" request is what ends it.
                    case STATE_PROGRAM_WAITING:
                        Timber.d("STATE_PROGRAM_WAITING ****************************************************************************************************");
                        break;

                    // Resets per-round device data and tells the UI, then sets the limit shared by
                    // the connect, serial, module-check and survey counters: maxTries drops from
                    // its initial 10 to 5.
                    case STATE_PROGRAM_SETUP_VARIABLES:
                        Timber.d("STATE_PROGRAM_SETUP_VARIABLES ****************************************************************************************************");

                        try {
                            Notification notification = null;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.status_prepare), true, 2);
                            } else {
                                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.status_prepare), true, 2);
                            }

                            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
                        } catch (Exception e) { Timber.e("ERROR Creating notification...");}

                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_SETUP", true));

                        device_NM_found = false;


                        connectedDeviceSeial = getResources().getString(R.string.textView_empty);
                        connectedDeviceSupportTelit = false;
                        connectedDeviceSupportCDMA = false;
                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_NOT_CONNECTED", true));

                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_LOCATION_NOT_FINDED", true));
                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_SETSERIAL", true));


                        stateProgram = STATE_PROGRAM_SERCHING_DEVICE;

                        sleep(1000);

                        tryC = 0;
                        maxTries = 5;
                        break;

                    case STATE_PROGRAM_SERCHING_DEVICE:
                        // начали искать девайс

                        Timber.d("STATE_PROGRAM_SERCHING_DEVICE tryC=%s ****************************************************************************************************", tryC);

                        try {
                            Notification notification = null;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.status_connecting), true, 5);
                            } else {
                                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.status_connecting), true, 5);
                            }

                            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
                        } catch (Exception e) { Timber.e("ERROR Creating notification...");}

                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_SEARCHING", true));

                        try {
                            Intent intentFrag = new Intent();
                            intentFrag.setAction("service_receiver");
                            intentFrag.putExtra("SM_DEVICE_SEARCHING", true);
                            sendBroadcast(intentFrag);


                            // начали поиск
                            mBluetoothAdapter.startDiscovery();
                            Timber.d("startDiscovery()");

                            long _cT = System.currentTimeMillis();
                            boolean process = false;

                            // Polls every 333 ms. process is computed before the sleep, so the
                            // loop ends at the first test after 20 seconds have passed, about 20.3
                            // seconds at most, or earlier when the receiver reports a device or a
                            // stop arrives.
                            while ((!device_NM_found) && (!process) ) {
                                process = (_cT + 20000) < System.currentTimeMillis();

                                Timber.d("   searching...");

                                sleep(333);

                                if(stateProgram == STATE_PROGRAM_STOP) break;
                            }

                            mBluetoothAdapter.cancelDiscovery();
                            Timber.d("cancelDiscovery()");

                            // A stop during the search is left to the STOP case; otherwise a found
                            // device moves on to connecting, and no device ends the round.
                            if(stateProgram != STATE_PROGRAM_STOP) {
                                if (device_NM_found && mDevice != null) {
                                    tryC = 0;
                                    stateProgram = STATE_PROGRAM_CONNECT_TO_DEVICE;
                                    tryC = 0;

                                } else {
                                    stateProgram = STATE_PROGRAM_STOP;
                                }
                            }
                            device_NM_found = false;

                        } catch (Exception e) {
                            Timber.e("ERROR searching device...");
                            stateProgram = STATE_PROGRAM_ERROR_SEARCHING_DEVICE;
                        }
                        break;

                    case STATE_PROGRAM_ERROR:
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");
                        Timber.d("STATE_PROGRAM_ERROR");

                        sleep(500);
                        stateProgram = STATE_PROGRAM_STOP;
                        break;


                    case STATE_PROGRAM_ERROR_SEARCHING_DEVICE:
                        Timber.e("STATE_PROGRAM_ERROR_SEARCHING_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_SEARCHING_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_SEARCHING_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_SEARCHING_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_SEARCHING_DEVICE");


                        stateProgram = STATE_PROGRAM_STOP;
                        break;

                    // One connection try per pass: bind if not connected, wait 3 seconds for the
                    // callbacks, then check. While connected is Pending the pass only waits 1
                    // second and does not count as a try. Five tries without True go to the
                    // connect error state.
                    case STATE_PROGRAM_CONNECT_TO_DEVICE:
                        // начали соединение с девайсом
                        Timber.d("STATE_PROGRAM_CONNECT_TO_DEVICE tryC=%s ****************************************************************************************************", tryC);

                        // если соединение ещё в процессе - ждём
                        if (connected == Connected.Pending) {
                            sleep(1000);

                        } else {
                            if (connected == Connected.False) {

                                Timber.e("not connected");

                                sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_CONNECTING", true));

                                // Binding leads to onServiceConnected on the main thread, which
                                // attaches this listener and calls connect(); the worker only
                                // waits and then reads the results.
                                try {Timber.e("before bind"); bindSerialService(); Timber.e("after bind");} catch (Exception e) {
                                    Timber.e("ERROR connectind to device...");
                                }
                            }


                            // The 3-second wait gives the main-thread callbacks time to run before
                            // service and connected are read.
                            sleep(3000);
                            if(service == null) {
                                if(connected == Connected.True) {
                                    // With no bound service no link can exist, so a stale True is
                                    // dropped.
                                    connected = Connected.False;
                                }
                                Timber.e("service is null");
                                tryC++;
                            } else {
                                Timber.e("service not null");
                                if(connected == Connected.True) {
                                    Timber.e("service connected");
                                    stateProgram = STATE_PROGRAM_GET_DEVICE_NAME;
                                } else {
                                    ++tryC;
                                }

                                // A failed link is torn down and unbound, so the next pass binds
                                // afresh and onServiceConnected calls connect() again.
                                if(connected == Connected.False) {
                                    Timber.e("     Connected.False");
                                    disconnect();
                                    unbindSerialService();
                                }


                                if(connected == Connected.True) {
                                    Timber.e("     Connected.True");
                                }

                                if(connected == Connected.Pending) {
                                    Timber.e("     Connected.Pending");
                                }

                            }

                            // Example: five passes that each end with service null or connected
                            // not True bring tryC to 5 and the round to
                            // STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE.
                            if(tryC >= maxTries) {
                                stateProgram = STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE;
                            }
                        }

                        break;

                    case STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE:
                        Timber.e("STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE");
                        Timber.e("STATE_PROGRAM_ERROR_CONNECTING_TO_DEVICE");

                        stateProgram = STATE_PROGRAM_STOP;
                        break;


                    case STATE_PROGRAM_GET_DEVICE_NAME:
                        Timber.d("STATE_PROGRAM_GET_DEVICE_NAME ****************************************************************************************************");


                        try {
                            Notification notification = null;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.status_additional), true, 7);
                            } else {
                                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.status_additional), true, 7);
                            }

                            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
                        } catch (Exception e) { Timber.e("ERROR Creating notification...");}


                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_ADDITIONAL_SETUP", true));

                        try {
                            // The name comes from the Bluetooth device record, not over the serial
                            // link; a failure moves to the name error state.
                            setConnectedDeviceName(mDevice.getName());

                            Intent intentFrag = new Intent();
                            intentFrag.setAction("service_receiver");
                            intentFrag.putExtra("SM_DEVICE_SETNAME", true);
                            sendBroadcast(intentFrag);

                            stateProgram = STATE_PROGRAM_GET_DEVICE_SERIAL;

                        } catch (Exception e) {
                            Timber.e("ERROR connectind to device...");
                            stateProgram = STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME;
                        }
                        break;

                    case STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME:
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_NAME");


                        stateProgram = STATE_PROGRAM_STOP;
                        break;


                    case STATE_PROGRAM_GET_DEVICE_SERIAL:
                        Timber.d("STATE_PROGRAM_GET_DEVICE_SERIAL ****************************************************************************************************");


                        // узнаем серийный номер устройства
                        if(connected == Connected.True) {
                            Timber.d("STATE_PROGRAM_GET_DEVICE_SERIAL - device is connected");

                            inputString = "";
                            send("SeRiAl");
                            // Attempts are counted only while connected; five attempts without a
                            // match stop the round.
                            ++tryC;

                            try {
                                sleep(500);

                                Timber.d("inputString = %s", inputString);

                                if (inputString.length() > 0) {
                                    Timber.d("inputString.length = %s", inputString.length());
                                    if (inputString.contains("S/N:") && inputString.contains("-NM")) {
                                        int index = inputString.indexOf("S/N:");
                                        // The serial is the 15 characters after "S/N:", from index
                                        // + 4 to index + 19. A reply that has both markers but
                                        // ends sooner makes substring throw, and the catch below
                                        // moves to the serial error state.
                                        connectedDeviceSeial = inputString.substring(index + 4, index + 19);

                                        try {
                                            Intent intent = new Intent().setAction("service_receiver").putExtra("SM_DEVICE_SETSERIAL", true);
                                            sendBroadcast(intent);
                                        } finally { inputString = ""; }

                                        tryC = 0;
                                        stateProgram = STATE_PROGRAM_CHECK_SIMCOM;
                                        tryC = 0;
                                    }
                                } else {
                                    // An empty reply adds a further 10-second wait before the next
                                    // attempt.
                                    try { TimeUnit.MILLISECONDS.sleep(10000); }
                                    catch (InterruptedException e) { e.printStackTrace(); }
                                }

                            } catch (Exception e) {
                                Timber.e("ERROR connectind to device...");
                                stateProgram = STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL;
                            }

                        }


                        if(tryC >= maxTries) {
                            stateProgram = STATE_PROGRAM_STOP;
                        }
                        break;

                    case STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL:
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL");
                        Timber.e("STATE_PROGRAM_ERROR_GETTING_DEVICE_SERIAL");


                        stateProgram = STATE_PROGRAM_STOP;
                        break;

                    case STATE_PROGRAM_CHECK_SIMCOM:
                        Timber.d("STATE_PROGRAM_CHECK_SIMCOM ****************************************************************************************************");

                        try {
                            Notification notification = null;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.status_check_CDMA), true, 10);
                            } else {
                                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.status_check_CDMA), true, 10);
                            }

                            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
                        } catch (Exception e) { Timber.e("ERROR Creating notification...");}

                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_CHECK_SIMCOM", true));

                        // проверка модуля SIMCOM c КДМА
                        if (connected == Connected.True) {

                            ++tryC;
                            Timber.d("STATE_PROGRAM_CHECK_SIMCOM - device is connected. Try " + tryC + " of " + maxTries);

                            // Two steps: "#2G_AT" must echo AT and answer OK, then "#2G_AT+GMM"
                            // must echo its command and name the accepted model. A reply naming
                            // the other listed model sets tryC to maxTries, giving up on this
                            // module without more tries.
                            inputString = "";
                            send("#2G_AT");

                            sleep(500);
                            Timber.d("inputString = %s", inputString);

                            boolean result1 = false;
                            boolean result2 = false;


                            if (inputString.length() > 0) {
                                Timber.d("inputString.length = %s", inputString.length());
                                if (inputString.contains("AT") && inputString.contains("OK"))
                                    result1 = true;
                            }

                            if (result1) {
                                inputString = "";
                                send("#2G_AT+GMM");

                                sleep(1000);

                                Timber.d("inputString = %s", inputString);

                                if (inputString.length() > 0) {
                                    Timber.d("inputString.length = %s", inputString.length());
                                    // Requiring the echo ties the answer to this command rather
                                    // than to an earlier reply left in the buffer.
                                    if (inputString.contains("AT+GMM") && inputString.contains("SIM2000C"))
                                        result2 = true;
                                    else if (inputString.contains("AT+GMM") && inputString.contains("SIM800C")) tryC = maxTries;

                                }
                            }


                            if (result2) {
                                connectedDeviceSupportCDMA = true;

                                sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_SIMCOM_OK", true));

                                stateProgram = STATE_PROGRAM_CHECK_TELIT;
                                tryC = 0;
                            }



                            // Whether the #2G_ module is found or given up on, the round goes on
                            // to CHECK_TELIT; only the broadcast differs.
                            if (tryC >= maxTries && stateProgram < STATE_PROGRAM_ERROR) {
                                sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_SIMCOM_NOT_APPLICABLE", true));


                                stateProgram = STATE_PROGRAM_CHECK_TELIT;
                            }


                        } else {
                            Timber.d("STATE_PROGRAM_CHECK_SIMCOM - device not connected");

                            stateProgram = STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED;
                        }
                        break;

                    case STATE_PROGRAM_CHECK_TELIT:
                        Timber.d("STATE_PROGRAM_CHECK_TELIT ****************************************************************************************************");

                        try {
                            Notification notification = null;


                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.status_check_TELIT), true, 15);
                            } else {
                                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.status_check_TELIT), true, 15);
                            }

                            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);

                            // progres starts at 15 to match the bar shown here, so the survey's
                            // one-percent steps continue from there.
                            progres = 15;

                        } catch (Exception e) { Timber.e("ERROR Creating notification...");}

                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_CHECK_TELIT", true));

                        // проверка модуля TELIT
                        if (connected == Connected.True) {

                            ++tryC;
                            Timber.d("STATE_PROGRAM_CHECK_TELIT - device is connected. Try " + tryC + " of " + maxTries);

                            inputString = "";
                            // Same two-step probe as for the #2G_ module, but any echo of AT+GMM
                            // together with OK is accepted.
                            send("#3G_AT");

                            sleep(500);
                            Timber.d("inputString = %s", inputString);

                            boolean result1 = false;
                            boolean result2 = false;


                            if (inputString.length() > 0) {
                                Timber.d("inputString.length = %s", inputString.length());
                                if (inputString.contains("AT") && inputString.contains("OK"))
                                    result1 = true;
                            }

                            if (result1) {
                                inputString = "";
                                send("#3G_AT+GMM");

                                sleep(1000);

                                Timber.d("inputString = %s", inputString);

                                if (inputString.length() > 0) {
                                    Timber.d("inputString.length = %s", inputString.length());
                                    if (inputString.contains("AT+GMM") && inputString.contains("OK")) {
                                        result2 = true;
                                    }
                                }
                            }


                            if (result2) {
                                connectedDeviceSupportTelit = true;

                                sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_TELIT_OK", true));

                                stateProgram = STATE_PROGRAM_SCAN_CDMA;
                                tryC = 0;
                            }


                            // Unlike the #2G_ check, failing here after maxTries ends the round.
                            if (tryC >= maxTries && stateProgram < STATE_PROGRAM_ERROR) {
                                sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_DEVICE_TELIT_NOT_APPLICABLE", true));


                                stateProgram = STATE_PROGRAM_STOP;
                            }


                        }
                        else {
                            Timber.d("STATE_PROGRAM_CHECK_SIMCOM - device not connected");

                            stateProgram = STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED;
                        }
                        break;


                    case STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED:
                        Timber.e("STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED");
                        Timber.e("STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED");
                        Timber.e("STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED");
                        Timber.e("STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED");
                        Timber.e("STATE_PROGRAM_ERROR_DEVICE_NOT_CONNECTED");


                        stateProgram = STATE_PROGRAM_STOP;
                        break;


                    // scanCDMA also ran at the top of this pass, so a device with CDMA is queried
                    // twice before SCAN_TELIT.
                    case STATE_PROGRAM_SCAN_CDMA:
                        Timber.d("STATE_PROGRAM_SCAN_CDMA ****************************************************************************************************");

                        if(connectedDeviceSupportCDMA) {
                            scanCDMA();
                        } else {
                            Timber.e("DEVICE NOT SUPPORT CDMA");
                        }

                        stateProgram =  STATE_PROGRAM_SCAN_TELIT;
                        break;


                    case STATE_PROGRAM_ERROR_MODULE_TELIT:
                        Timber.e("STATE_PROGRAM_ERROR_MODULE_TELIT");
                        Timber.e("STATE_PROGRAM_ERROR_MODULE_TELIT");
                        Timber.e("STATE_PROGRAM_ERROR_MODULE_TELIT");
                        Timber.e("STATE_PROGRAM_ERROR_MODULE_TELIT");
                        Timber.e("STATE_PROGRAM_ERROR_MODULE_TELIT");

                        stateProgram = STATE_PROGRAM_STOP;
                        break;


                    case STATE_PROGRAM_SCAN_TELIT:
                        Timber.d("STATE_PROGRAM_SCAN_TELIT ****************************************************************************************************");

                        updateNotificationProgress();
                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_SCAN", true));

                        // tryC counts survey passes. Only the first 5 passes run a survey, and two
                        // successful surveys end the round; with fewer, the round ends as a 3G
                        // module error after the fifth. A stop during a survey takes effect only
                        // after that survey's wait ends.
                        ++tryC;

                        if(tryC <= maxTries) {
                            if(connectedDeviceSupportTelit) {
                                if(scanTELIT()) {Timber.w("SCAN OK"); completeTelitScans++;}
                            } else {
                                Timber.e("TELIT IS NOT OK");
                                stateProgram = STATE_PROGRAM_ERROR_MODULE_TELIT;
                            }

                            Timber.e("          completeTelitScans = %s, tryC = %s *******************************************************************", completeTelitScans, tryC);

                            // A 3-second pause separates one survey attempt from the next.
                            sleep(3000);
                        }

                        if(completeTelitScans >= 2) {
                            stateProgram = STATE_PROGRAM_END_RTO;
                        } else if(tryC >= maxTries) {
                            stateProgram = STATE_PROGRAM_ERROR_MODULE_TELIT;
                        }
                        break;



                    // Normal finish: shows the end text with a moving bar, tells the UI, and goes
                    // to STOP, which on the next pass replaces the notification with the idle one.
                    case STATE_PROGRAM_END_RTO:
                        Timber.d("STATE_PROGRAM_END_RTO ****************************************************************************************************");

                        try {
                            Notification notification = null;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                notification = buildForegroundNotificationGreaterOr26(getResources().getString(R.string.status_program_end), true, -1);
                            } else {
                                notification = buildForegroundNotificationLessThen26(getResources().getString(R.string.status_program_end), true, -1);
                            }

                            startForeground(FOREGROUNDS_NOTIFICATION_ID, notification);
                            progres = 0;

                        } catch (Exception e) { Timber.e("ERROR Creating notification...");}



                        // конец одного цикла работы программы
                        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_END_RTO", true));



                        // ставим значение что програма закончила работу
                        stateProgram = STATE_PROGRAM_STOP;
                        sleep(1000);
                        break;



                    default:
                        break;
                }
            } while ((stateProgram != STATE_PROGRAM_EXIT) && !forceStop);

        // These run however the loop ended. SM_END_RTO is sent here again, so after END_RTO the UI
        // receives it twice.
        sendBroadcast(new Intent().setAction("service_receiver").putExtra("SM_STATUS_END_RTO", true));

        forceStop = false;


        Intent intentFrag = new Intent();
        intentFrag.setAction("service_receiver");
        intentFrag.putExtra("SM_END_RTO", true);
        sendBroadcast(intentFrag);

        // Back to 0, so the receiver accepts the next start request; the serial link is then
        // closed.
        stateProgram = 0;

        unbindSerialService();


        }
    }



    public String getConnectedDeviceSeial() {
        return connectedDeviceSeial;
    }

    public void setConnectedDeviceSeial(String connectedDeviceSeial) {
        this.connectedDeviceSeial = connectedDeviceSeial;
    }

    public int getvBattery() {
        return vBattery;
    }

    public void setvBattery(int vBattery) {
        this.vBattery = vBattery;
    }

    public String getConnectedDeviceName() {
        return connectedDeviceName;
    }

    public void setConnectedDeviceName(String connectedDeviceName) {
        this.connectedDeviceName = connectedDeviceName;
    }



    // подключает сервиси к обработчикам
    public void bindSerialService() {
        // BIND_AUTO_CREATE creates SerialService if it is not running; this class is the
        // ServiceConnection, so the result arrives in onServiceConnected.
        Intent serialIntent = new Intent(this, SerialService.class);

        bindService(serialIntent, this, Context.BIND_AUTO_CREATE);
    }


    public void unbindSerialService() {

        // With no service there is nothing to disconnect or unbind. Errors from either step are
        // printed and ignored, and service is set to null in every case.
        if(service != null) {

            try {
                disconnect();
            } catch (Exception e) {e.printStackTrace();}

            try {
                unbindService(this);
            } catch (Exception e) {e.printStackTrace();}
        }

        service = null;
    }


    /**
     * Runs on the main thread. attach(this) comes before connect(), so this listener is in place
     * before the connection starts; mDevice must already have been set by the search.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // сработало когда возвращен IBinder нового сервиса
        Timber.e("onServiceConnected");

        // берем обьект сервиса из Binder
        service = ((SerialService.SerialBinder) binder).getService();

        // связываем себя с сервисов = чтобы дальше он нам сообщал свои методы
        service.attach(this);
        connect();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // The system calls this when the bound service's process goes away, not on unbindService;
        // clearing both fields makes the CONNECT state count a failed try.
        Timber.e("onServiceDisconnected");
        connected = Connected.False;
        service = null;
    }




    @Override
    public void onSerialConnect() {
        // The only place connected becomes True, which lets send() write and moves
        // CONNECT_TO_DEVICE on.
        status("connected");
        connected = Connected.True;

        Intent intentFrag = new Intent();
        intentFrag.setAction("service_receiver");
        intentFrag.putExtra("SM_DEVICE_CONNECTED", true);
        sendBroadcast(intentFrag);
    }

    @Override
    public void onSerialConnectError(Exception e) {
        // Drops the link to False, so the next CONNECT pass unbinds and tries again.
        status("connection failed: " + e.getMessage());
        disconnect();

        Intent intentFrag = new Intent();
        intentFrag.setAction("service_receiver");
        intentFrag.putExtra("SM_DEVICE_NOT_CONNECTED", true);
        sendBroadcast(intentFrag);
    }

    @Override
    public void onSerialRead(byte[] data) {
        // Every received chunk is appended to inputString.
        receive(data);
    }

    @Override
    public void onSerialIoError(Exception e) {
        // Also reached from send() when a write throws; connected becomes False, so later sends
        // are dropped and MyRun's connected checks fail.
        status("connection lost: " + e.getMessage());
        disconnect();
    }




    /**
     * Private
     */
    private void connect() {
        // connected stays Pending from here until a callback changes it; any exception while
        // building the socket or connecting goes through onSerialConnectError, which sets it back
        // to False.
        try {

            status("connecting...");
            connected = Connected.Pending;
            SerialSocket socket = new SerialSocket(getApplicationContext(), mDevice);

            service.connect(socket);

        } catch (Exception e) {
            onSerialConnectError(e);
        }
    }



    /**
     * connected is set first, so send() stops writing before the service is told to disconnect.
     */
    private void disconnect() {
        connected = Connected.False;
        service.disconnect();
    }




    /**
     * The coloured span only goes to the log; nothing else receives it.
     */
    private void status(String str) {
        SpannableStringBuilder spn = new SpannableStringBuilder(str + '\n');

        spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorStatusText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        Timber.d("Status = %s", spn);
    }




    /**
     * Commands are dropped silently unless connected is True, so callers see only an empty reply
     * after their sleep.
     */
    private void send(String str) {
        if (connected != Connected.True) {
            return;
        }
        try {

            byte[] data;
            SpannableStringBuilder spn = new SpannableStringBuilder(str + '\n');

            spn.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorSendText)), 0, spn.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            Timber.w("--> %s", spn);

            // Each command is ended with CR LF: "VBATT" goes out as the bytes of "VBATT\r\n", in
            // the platform's default charset.
            data = (str + "\r\n").getBytes();

            service.write(data);

        } catch (Exception e) {
            onSerialIoError(e);
        }
    }

    /**
     * The lock is this service instance, the same monitor the synchronized(ServiceMain.this)
     * blocks in MyRun hold.
     */
    private synchronized void receive(byte[] data) {
        // Replies accumulate from onSerialRead until a caller clears inputString before its next
        // command. Callers read it after a fixed sleep, so a reply that arrives late counts toward
        // the next command. The survey copies and clears it under the same lock.
        inputString += new String(data);

        Timber.w("<-- %s", new String(data));
    }

}
