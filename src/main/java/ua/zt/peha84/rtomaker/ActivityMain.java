/*
 * Runs the main screen of a measurement run. It starts and binds a background service, then turns
 * that service's status broadcasts into toolbar icons, a progress bar, module status texts and the
 * device name and serial. Pressing the start button clears the shared DBHelper and broadcasts a
 * start command. While the bound service's stateProgram is above zero, a handler loop polls the
 * database once a second for the operator list and location. The save button writes three text
 * files from the database and the on-screen device fields. Location and storage permissions decide
 * whether a run may start and when the location service is bound.
 */
package ua.zt.peha84.rtomaker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

import ua.zt.peha84.rtomaker.db.DBHelper;
import ua.zt.peha84.rtomaker.location.LocationListenerService;

public class ActivityMain extends AppCompatActivity {

	/**
	 * The first two codes are matched in onActivityResult only to log a successful result;
	 * REQUEST_ENABLE_BT is the code passed with the Bluetooth enable request.
	 */
	private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
	private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
	private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Used as the extra key when ActivityMessage is opened with an error text for a missing
	 * permission.
	 */
	public static String EXTRA_MESSAGE = "ERROR PERMISSION";

	/**
	 * Set in onServiceConnected. The receiver, the refresh loop and onActivityResult all read the
	 * service's state and device data through it, so they need the binding to have completed.
	 */
	private ServiceMain serviceMain;
	/**
	 * True from onServiceConnected until a disconnect or onDestroy's unbind; it guards every
	 * unbindService call and the refresh loop.
	 */
	private boolean boundMain = false;

    private MainActivityReceiver mainActivityReceiver;
	/**
	 * Stops a second Bluetooth enable dialog from opening while one is pending. It is set when the
	 * request is launched and cleared in onActivityResult for REQUEST_ENABLE_BT.
	 */
	private boolean alreadySendingBTOn = false;
	/**
	 * Records whether the 2G module reported OK. If it is still false when the 3G module reports
	 * OK, the 2G row is hidden until the end-of-run status shows it again.
	 */
	private boolean supportCDMA = false;

	/**
	 * The binder is cast to ServiceMainBinder, so ServiceMain must return that type from onBind or
	 * the cast throws.
	 */
	private ServiceConnection connectionServiceMain = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			ServiceMain.ServiceMainBinder serviceBinder = (ServiceMain.ServiceMainBinder) binder;
			serviceMain = serviceBinder.getService();
			boundMain = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			boundMain = false;
		}
	};

	private boolean boundLocation = false;
	/**
	 * Only a bound flag is kept; nothing is read from this service's binder.
	 */
	private ServiceConnection connectionLocationListenerService = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			boundLocation = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			boundLocation = false;
		}
	};

	/**
	 * The two access flags are set from the permission checks. Both must be true for
	 * onClick_btnMakeRTO to send the start broadcast.
	 */
	private boolean accessGPS = false;
	private boolean accessMemory = false;
	/**
	 * Text shown when the Bluetooth toolbar button is tapped. The receiver rewrites it on each
	 * connection status.
	 */
	private String deviceState;
	/**
	 * A value of -1 means no reading yet, and the battery button then shows nothing. Values 0 to
	 * 100 are a percentage. 101 marks charging.
	 */
	private int vbatt_percent;

	/**
	 * Request code for the combined permission request; onRequestPermissionsResult handles only
	 * this code.
	 */
	private static final int MY_PERMISSION_ACCESS_MAIN = 10001;

	/**
	 * Public static and created in onCreate; every database read and write in this class goes
	 * through this one instance.
	 */
	public static DBHelper db;

	/**
	 * Partial wake lock created and acquired in onCreate, so the CPU keeps running when the screen
	 * turns off.
	 */
	protected PowerManager.WakeLock mWakeLock;
	static final String PM_TAG = "rtomaker:RTO Maker PM TAG";

	/**
	 * Holds latitude at index 0 and longitude at index 1, as db.getLocation returns them. It is
	 * empty until the first refresh, so each reader catches index errors.
	 */
	private ArrayList<Double> location = new ArrayList<>();

	/**
	 * Created once by updateData and drives the one-second refresh loop; onDestroy and the
	 * no-Bluetooth path clear its callbacks and null it.
	 */
	private Handler handler;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("onCreate");
		// Asked before the layout is set. If both permissions are already granted, this call also
		// binds the location service.
		checkPermissions(1);

		// Starting at -1 keeps the battery button silent until the first battery status arrives.
		vbatt_percent = -1;

		setContentView(R.layout.activity_main);
		// Keeps the display on while this activity is visible, in addition to the CPU wake lock
		// below.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

        deviceState = getString(R.string.ui_device_not_connected);
		// Получаем экземпляр PowerManager.WakeLock
        try {
			// If the PowerManager lookup returns null, the chained call throws
			// NullPointerException. That is caught below and leaves mWakeLock null, which the
			// following null check handles.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				assert getSystemService(Context.POWER_SERVICE) != null;
				mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PM_TAG);
			} else {
				//noinspection deprecation
				mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
						.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PM_TAG);
			}
		}catch (NullPointerException e){
            e.printStackTrace();
        }

		// Устанавливаем флаг «не выключаться»
        if (mWakeLock != null) {
    		mWakeLock.acquire();
        }

		// initialize the DBHelper
		db = new DBHelper(this);
		// Each launch starts from an empty database and a 0,0 location. The location checks treat
		// any latitude within ±0.001 of zero as unknown, so 0,0 shows as no fix.
		db.clear_all_data();
		db.updateLocation(0.0, 0.0);
        // Starts the polling loop. It only pulls data once the service is bound and running.
        updateData();

		FloatingActionButton fab = findViewById(R.id.fab);
		fab.setOnClickListener(view -> {
			EditText editText_place = findViewById(R.id.editText_place);
			// Trims the name, then replaces each \ / : * ? " < > | with an underscore; for example
			// " a/b:c " becomes "a_b_c". The cleaned name is written back so the user sees the
			// name the files will really use.
			String filename = editText_place.getText().toString().trim().replaceAll("[\\\\/:*?\"<>|]", "_");
			editText_place.setText(filename);
			// The snackbar reports SaveDataToFile's combined result, which is true only if all
			// three files were written.
			if(SaveDataToFile(getApplicationContext(), filename)){
				Snackbar.make(view, R.string.snackbar_data_saved, Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
			}else {
				Snackbar.make(view, R.string.snackbar_data_not_saved, Snackbar.LENGTH_LONG)
						.setAction("Action", null).show();
			}
		});

		ImageButton toolbar_button_loc = findViewById(R.id.toolbar_button_loc);
		toolbar_button_loc.setOnClickListener(view -> {
				String location_str;
				try {
					// Same zero test as getLocationData. The catch covers an empty list before the
					// first refresh. "%1$,.7f" prints seven decimals with locale grouping and
					// separator; 50.25 becomes 50.2500000, or 50,2500000 in a comma-decimal
					// locale.
					if (location.get(0) > -0.001 && location.get(0) < 0.001) {
						location_str = getString(R.string.ui_location_unknown);
					} else {
						location_str = getString(R.string.ui_current_latitude) + ": " + String.format(Locale.getDefault(), "%1$,.7f", location.get(0)) + "\n" +
								getString(R.string.ui_current_longitude) + ": " + String.format(Locale.getDefault(), "%1$,.7f", location.get(1));
					}
				} catch (Exception e1) {
					location_str = getString(R.string.ui_location_unknown);
				}

				Snackbar.make(view, location_str, Snackbar.LENGTH_LONG)
                      .setAction("Action", null).show();
		});

		ImageButton toolbar_button_bt = findViewById(R.id.toolbar_button_bt);
		toolbar_button_bt.setOnClickListener(view -> Snackbar.make(view, deviceState, Snackbar.LENGTH_LONG)
				.setAction("Action", null).show());

		ImageButton toolbar_button_batt = findViewById(R.id.toolbar_button_batt);
		toolbar_button_batt.setOnClickListener(view -> {
				// Negative means no battery reading yet, so the tap does nothing. 101 is the
				// charging marker set by the receiver.
				if(vbatt_percent >= 0) {
					if (vbatt_percent == 101) {
						Snackbar.make(view, getString(R.string.ui_device_in_charging), Snackbar.LENGTH_LONG)
								.setAction("Action", null).show();
					} else {
						Snackbar.make(view, getString(R.string.ui_device_battery_charge) + vbatt_percent + "%", Snackbar.LENGTH_LONG)
								.setAction("Action", null).show();
					}
				}
		});

		// ServiceMain is started as well as bound, so it keeps running on its own until
		// stopService. bindMainService below also relies on the service already existing.
		startService(); //Start background service
		// register main broadcast receiver
		mainActivityReceiver = new MainActivityReceiver();
		IntentFilter intFilt = new IntentFilter();
		intFilt.addAction("service_receiver");
		// Every service status arrives on this one action. Each status is a boolean extra, and the
		// receiver checks each extra separately.
		registerReceiver(mainActivityReceiver, intFilt);

		Timber.d("bindMainService. boundMain = %s", boundMain);
		// bindService is asynchronous, so boundMain is normally still false in the log line after
		// it; serviceMain is usable only after onServiceConnected runs.
		bindMainService();//Bind to ServiceMain
		Timber.d("...........ok. boundMain = %s", boundMain);

		// automatically generate a file name - based on the current date and time
		EditText editText_place = findViewById(R.id.editText_place);
		// The pattern uses hyphens and an underscore only, so the default name holds none of the
		// characters the save button replaces.
		SimpleDateFormat curDateTime = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US );
		String dateTime = curDateTime.format(Calendar.getInstance().getTime());
		editText_place.setText(getString(R.string.ui_edittext_place, dateTime));
	}

	@Override
	protected void onDestroy() {
 		super.onDestroy();
 		// Both services are unbound before stopService. A started service that is still bound is
 		// not destroyed by stopService alone.
 		if(boundMain){
 			unbindService(connectionServiceMain);
	        boundMain = false;
        }
		if(boundLocation){
			unbindService(connectionLocationListenerService);
			boundLocation = false;
		}
        stopService();

		// unregister receiver
		if (mainActivityReceiver != null){
			unregisterReceiver(mainActivityReceiver);
		}

		// destroy handler
		if (handler != null) {
			// Passing null removes every pending message, including the self-reposting refresh
			// runnable, which ends the loop.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		// Ends the whole process after cleanup, so nothing in it, including any remaining service
		// instance, keeps running.
		System.exit(0);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating a menu resource, so the options menu has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Click on btnMakeRTO button
	 */
	@SuppressWarnings("UnusedParameters")
	public void onClick_btnMakeRTO(View view){
		Timber.d("onClick_btnMakeRTO");

		// Old results and the previous device name and serial are cleared before a new run, even
		// when the run is then refused for missing permissions.
		db.clear_all_data();
		((TextView)findViewById(R.id.textView_deviceName)).setText(R.string.textView_empty);
		((TextView)findViewById(R.id.textView_serial)).setText(R.string.textView_empty);

		// The action "Make RTO action" with the "Make RTO" extra is the start command for the
		// service. The button stays disabled until SM_STATUS_END_RTO re-enables it.
		if(accessGPS && accessMemory) {
			// Send a message to the BackgroundService
			String TASK = "Make RTO action";
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(TASK);
			broadcastIntent.putExtra("Make RTO", true);
			sendBroadcast(broadcastIntent);
			Button btn_makeRTO = findViewById(R.id.btn_make_rto);
			btn_makeRTO.setEnabled(false);
		}else {
			// Asks for the permissions again, then opens ActivityMessage once for each permission
			// still missing; with both missing, two message screens are opened.
			checkPermissions(1);
			// if no permission for GPS
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Intent intent = new Intent(this, ActivityMessage.class);
				intent.putExtra(EXTRA_MESSAGE, getResources().getString(R.string.dialog_error_location));
				startActivity(intent);
			}

			// if no permission for internal memory
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				Intent intent1 = new Intent(this, ActivityMessage.class);
				intent1.putExtra(EXTRA_MESSAGE, getResources().getString(R.string.dialog_error_memory));
				startActivity(intent1);
			}

		}
	}

	/**
	 * Click on btnAutoScan button
	 */
	@SuppressWarnings("UnusedParameters")
	public void onClick_btnAutoScan(View view){
		// Send a message to the BackgroundService
		String TASK = "Make RTO action";
		// Sends the same action as the start command but with the "Stop RTO" extra. The start
		// button is not touched here and is re-enabled only by the end-of-run status.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(TASK);
		broadcastIntent.putExtra("Stop RTO", true);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Generates an alert dialog fragment with the int title as the title
	 */
	public static class AlertDialogFragment extends DialogFragment {
		/**
		 * The empty constructor and title-in-arguments pattern lets the framework recreate the
		 * fragment and still find its title.
		 */
		public AlertDialogFragment() {}
		public static AlertDialogFragment newInstance(int title) {
			AlertDialogFragment frag = new AlertDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);
			return frag;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The title is read back from the arguments set in newInstance, so the fragment must
			// be built through newInstance.
			int title = getArguments().getInt("title");
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_dialog_alert)
					.setTitle(title)
					.setPositiveButton(R.string.dialog_ok, null)
					.create();
		}
	}

	/**
	 * Generates an information dialog fragment with the int title as the title
	 */
	public static class InfoDialogFragment extends DialogFragment {
		/**
		 * Built like AlertDialogFragment but with the info icon; the end-of-run status shows it
		 * with a "work finished" title.
		 */
		public InfoDialogFragment() {}
		public static InfoDialogFragment newInstance(int title) {
			InfoDialogFragment frag = new InfoDialogFragment();
			Bundle args = new Bundle();
			args.putInt("title", title);
			frag.setArguments(args);
			return frag;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int title = getArguments().getInt("title");
			return new AlertDialog.Builder(getActivity())
					.setIcon(R.drawable.ic_dialog_info)
					.setTitle(title)
					.setPositiveButton(R.string.dialog_ok, null)
					.create();
		}
	}

	public void startService() {
		// ContextCompat.startForegroundService calls startForegroundService on Android 8.0 and
		// later and startService before that; the service then has to enter the foreground itself.
		Intent serviceIntent = new Intent(this, ServiceMain.class);
		serviceIntent.putExtra("inputExtra", "Foreground Service Example in Android");
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	public void bindMainService(){
		// BIND_IMPORTANT is passed without BIND_AUTO_CREATE, so this binding only connects once
		// the service exists. startService in onCreate provides that, and onActivityResult rebinds
		// the same way.
		bindService(new Intent(this, ServiceMain.class), connectionServiceMain, Context.BIND_IMPORTANT);
	}

	public void bindLocationService(){
		// start listen location
		bindService(new Intent(this,LocationListenerService.class), connectionLocationListenerService, BIND_AUTO_CREATE);
	}

	public void stopService() {
		Intent serviceIntent = new Intent(this, ServiceMain.class);
		// Ends only the started state. The service is destroyed once it is also unbound.
		stopService(serviceIntent);
	}

    /**
     * Registered in onCreate and unregistered in onDestroy. One broadcast may carry several flags,
     * and they are applied in the order checked below.
     */
    private class MainActivityReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Timber.d("onReceive %s", context.toString());
            String action = intent.getAction();
            if("service_receiver".equals(action))
            {
				if(intent.hasExtra("SM_END_RTO")) {
					Timber.d("SM_END_RTO");
				}
                // The alreadySendingBTOn check means repeated "turn on" broadcasts open only one
                // system enable dialog until its result comes back.
                if(intent.hasExtra("bluetooth need turn on") && !alreadySendingBTOn) {
                    //noinspection ConstantConditions
                    alreadySendingBTOn = true;
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    Timber.d("Send BT on----------------------------------------------------");
                }
				if(intent.hasExtra("bluetooth is not present")) {
					Timber.d("SM_BLUETOOTH_IS_NOT_PRESENT ************************************************************************************");
					Toast.makeText(getApplicationContext(), "Bluetooth is not present", Toast.LENGTH_LONG).show();

					// On a device without Bluetooth, the app unbinds, stops the service and the
					// refresh loop, closes its task and exits the process.
					if (boundLocation) unbindService(connectionLocationListenerService);
					if (boundMain) unbindService(connectionServiceMain);
					stopService();

					if (handler != null) {
						handler.removeCallbacksAndMessages(null);
						handler = null;
					}
					// Uses the widest close available for the API level: remove the whole task on
					// 21 and up, finish the task's activities on 16 and up, otherwise finish only
					// this activity.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						finishAndRemoveTask();
					} else {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							finishAffinity();
						} else {
							finish();
						}
					}
					System.exit(0);
				}
                if(intent.hasExtra("SM_DEVICE_NOT_CONNECTED")) {
                    Timber.d("SM_DEVICE_NOT_CONNECTED");
                    ImageButton toolbar_button_bt = findViewById(R.id.toolbar_button_bt);
                    // When the service's stateProgram is past STATE_PROGRAM_WAITING, a lost
                    // connection shows the searching icon and text instead of "not connected".
                    if(serviceMain.stateProgram > MessagesConstants.STATE_PROGRAM_WAITING){
                        toolbar_button_bt.setImageResource(R.drawable.ic_bluetooth_searching);
                        deviceState = getString(R.string.ui_device_searchong);
                    }else {
                        toolbar_button_bt.setImageResource(R.drawable.ic_bluetooth_not_connected);
                        deviceState = getString(R.string.ui_device_not_connected);
                    }
                }
                if(intent.hasExtra("SM_DEVICE_SEARCHING")) {
                    Timber.d("SM_DEVICE_SEARCHING");
                    ImageButton toolbar_button_bt = findViewById(R.id.toolbar_button_bt);
                    toolbar_button_bt.setImageResource(R.drawable.ic_bluetooth_searching);
                    deviceState = getString(R.string.ui_device_searchong);
                }
                if(intent.hasExtra("SM_DEVICE_CONNECTING")) {
                    Timber.d("SM_DEVICE_CONNECTING");
                    ImageButton toolbar_button_bt = findViewById(R.id.toolbar_button_bt);
                    toolbar_button_bt.setImageResource(R.drawable.ic_bluetooth_connecting);
                    deviceState = getString(R.string.ui_device_connecting);
                }
                if(intent.hasExtra("SM_DEVICE_CONNECTED")) {
                    Timber.d("SM_DEVICE_CONNECTED");
                    ImageButton toolbar_button_bt = findViewById(R.id.toolbar_button_bt);
                    toolbar_button_bt.setImageResource(R.drawable.ic_bluetooth_connected);
                    deviceState = getString(R.string.ui_device_connected);
                }
                if(intent.hasExtra("SM_LOCATION_NOT_FINDED")) {
                    Timber.d("SM_LOCATION_NOT_FINDED");
					ImageButton toolbar_button_loc = findViewById(R.id.toolbar_button_loc);
					toolbar_button_loc.setImageResource(R.drawable.ic_location_not_finded);
                }
                if(intent.hasExtra("SM_LOCATION_FINDED")) {
                    Timber.d("SM_LOCATION_FINDED");
					ImageButton toolbar_button_loc = findViewById(R.id.toolbar_button_loc);
					toolbar_button_loc.setImageResource(R.drawable.ic_location_finded);
                }
                if(intent.hasExtra("SM_DEVICE_SETNAME")) {
                    Timber.d("SM_DEVICE_SETNAME");
                    TextView deviceNameTextView = findViewById(R.id.textView_deviceName);
                    // The name is read from the bound service, not from the intent, so the service
                    // must set it before sending this flag.
                    deviceNameTextView.setText(serviceMain.getConnectedDeviceName());
                }
                if(intent.hasExtra("SM_DEVICE_SETSERIAL")) {
                    Timber.d("SM_DEVICE_SETSERIAL");
					TextView deviceSerialTextView = findViewById(R.id.textView_serial);
					// The serial is also read from the bound service.
					deviceSerialTextView.setText(serviceMain.getConnectedDeviceSeial());
                }
                if(intent.hasExtra("SM_DEVICE_SIMCOM_OK")) {
                    Timber.d("SM_DEVICE_SIMCOM_OK");
					TextView moduleStatus = findViewById(R.id.textView_status_2G);
					moduleStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorModuleON));
					moduleStatus.setText("OK");
					supportCDMA = true;
                }
                if(intent.hasExtra("SM_DEVICE_SIMCOM_NOT_APPLICABLE")) {
                    Timber.d("SM_DEVICE_SIMCOM_NOT_APPLICABLE");
					TextView moduleStatus = findViewById(R.id.textView_status_2G);
					moduleStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorModuleOFF));
					moduleStatus.setText(R.string.textView_module_not_applicable);
					supportCDMA = false;
				}
                if(intent.hasExtra("SM_DEVICE_TELIT_OK")) {
                    Timber.d("SM_DEVICE_TELIT_OK");
					TextView moduleStatus = findViewById(R.id.textView_status_3G);
					moduleStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorModuleON));
					moduleStatus.setText("OK");
					// If the 2G module has not reported OK by the time the 3G module does, the 2G
					// status and its label view textView7 are hidden.
					if(!supportCDMA){
						TextView moduleStatus2 = findViewById(R.id.textView_status_2G);
						moduleStatus2.setVisibility(View.GONE);
						TextView moduleStatus3 = findViewById(R.id.textView7);
						moduleStatus3.setVisibility(View.GONE);
					}
                }
                if(intent.hasExtra("SM_DEVICE_TELIT_NOT_APPLICABLE")) {
                    Timber.d("SM_DEVICE_TELIT_NOT_APPLICABLE");
					TextView moduleStatus = findViewById(R.id.textView_status_3G);
					moduleStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorModuleOFF));
					moduleStatus.setText(R.string.textView_module_not_applicable);
				}
                if(intent.hasExtra("SM_DEVICE_CHECK_BATTERY")) {
                    Timber.d("SM_DEVICE_SETNAME");
                    // Converts the raw battery value to a percentage. Subtract 3500, clamp to
                    // 0..600, then scale to 0..100 with integer division. Examples: 3800 gives 300
                    // and then 50; 3530 gives 30 and then 5; 3400 clamps to 0; 4200 clamps to 600
                    // and then 100.
                    int s = serviceMain.getvBattery();
					vbatt_percent = s - 3500;
                    if (vbatt_percent > 600)
                        vbatt_percent = 600;
                    if (vbatt_percent < 0)
                        vbatt_percent = 0;
					vbatt_percent = (vbatt_percent * 100) / 600;

					ImageButton toolbar_button_batt = findViewById(R.id.toolbar_button_batt);

					// Any raw value above 4350 is shown as charging, and the percentage is
					// replaced by the 101 marker the battery button checks.
					if(s>4350){
						toolbar_button_batt.setImageResource(R.drawable.ic_battery_charging);
						vbatt_percent = 101;
					}else {
						// Icon buckets: exactly 0, under 10, under 20, under 30, under 50, under
						// 60, under 80, under 90, else full. A value of 50 fails "< 50" and lands
						// on the 60 icon.
						if(vbatt_percent == 0){
							toolbar_button_batt.setImageResource(R.drawable.ic_battery_00);
						}else if(vbatt_percent < 10){
							toolbar_button_batt.setImageResource(R.drawable.ic_battery_10);
						}else if(vbatt_percent < 20){
							toolbar_button_batt.setImageResource(R.drawable.ic_battery_20);
						}else {
							if(vbatt_percent < 30){
								toolbar_button_batt.setImageResource(R.drawable.ic_battery_30);
							}else {
								if(vbatt_percent < 50){
									toolbar_button_batt.setImageResource(R.drawable.ic_battery_50);
								}else {
									if(vbatt_percent < 60){
										toolbar_button_batt.setImageResource(R.drawable.ic_battery_60);
									}else {
										if(vbatt_percent < 80){
											toolbar_button_batt.setImageResource(R.drawable.ic_battery_80);
										}else {
											if(vbatt_percent < 90){
												toolbar_button_batt.setImageResource(R.drawable.ic_battery_90);
											}else {
												toolbar_button_batt.setImageResource(R.drawable.ic_battery_full);
											} // if(vbatt_percent < 90)
										}// if(vbatt_percent < 80)
									} // if(vbatt_percent < 60)
								} // if(vbatt_percent < 50)
							} // if(vbatt_percent < 30)
						} // if(vbatt_percent < 20)
					} // if(s>4350)
				}
                if(intent.hasExtra("SM_STATUS_SETUP")) {
                    Timber.d("SM_STATUS_SETUP");
					ProgressBar pbar = findViewById(R.id.progressBar);
					// The setup stages set fixed progress points: 2, 5, 7, 10 and 15, in the order
					// the flags are checked here.
					pbar.setProgress(2);
					TextView statusText = findViewById(R.id.textView_status);
					statusText.setText(R.string.status_prepare);
                }
				if(intent.hasExtra("SM_STATUS_SEARCHING")) {
					Timber.d("SM_STATUS_SEARCHING");
					ProgressBar pbar = findViewById(R.id.progressBar);
					pbar.setProgress(5);
					TextView statusText = findViewById(R.id.textView_status);
					statusText.setText(R.string.status_connecting);
				}
				if(intent.hasExtra("SM_STATUS_ADDITIONAL_SETUP")) {
					Timber.d("SM_STATUS_ADDITIONAL_SETUP");
					ProgressBar pbar = findViewById(R.id.progressBar);
					pbar.setProgress(7);
					TextView statusText = findViewById(R.id.textView_status);
					statusText.setText(R.string.status_additional);
				}
				if(intent.hasExtra("SM_STATUS_CHECK_SIMCOM")) {
					Timber.d("SM_STATUS_CHECK_SIMCOM");
					ProgressBar pbar = findViewById(R.id.progressBar);
					pbar.setProgress(10);
					TextView statusText = findViewById(R.id.textView_status);
					statusText.setText(R.string.status_check_CDMA);
                }
                if(intent.hasExtra("SM_STATUS_CHECK_TELIT")) {
                    Timber.d("SM_STATUS_CHECK_TELIT");
					ProgressBar pbar = findViewById(R.id.progressBar);
					pbar.setProgress(15);
					TextView statusText = findViewById(R.id.textView_status);
					statusText.setText(R.string.status_check_TELIT);
                }
                if(intent.hasExtra("SM_STATUS_SCAN")) {
                    Timber.d("SM_STATUS_SCAN");
					ProgressBar pbar = findViewById(R.id.progressBar);
					// Each scan status adds one point, capped at 95. That leaves the jump to 100
					// for the end-of-run status; starting from 15, at most 80 scan steps change
					// the bar.
					if(pbar.getProgress()<95) pbar.setProgress(pbar.getProgress()+1);
					TextView statusText = findViewById(R.id.textView_status);
					statusText.setText(R.string.status_scan);
                }
                // Resets the screen for a new run. The start button is re-enabled, both module
                // rows are visible and blank, the battery and Bluetooth icons show unknown and
                // disconnected, and progress reaches 100 before the finished dialog opens.
                if(intent.hasExtra("SM_STATUS_END_RTO")) {
                    Timber.d("SM_STATUS_END_RTO");
					Button btn_makeRTO = findViewById(R.id.btn_make_rto);
					btn_makeRTO.setEnabled(true);
					TextView moduleStatus2 = findViewById(R.id.textView_status_2G);
					moduleStatus2.setVisibility(View.VISIBLE);
					TextView moduleStatus3 = findViewById(R.id.textView7);
					moduleStatus3.setVisibility(View.VISIBLE);
					TextView moduleStatus = findViewById(R.id.textView_status_2G);
					moduleStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorText));
					moduleStatus.setText(R.string.textView_empty);
					moduleStatus = findViewById(R.id.textView_status_3G);
					moduleStatus.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorText));
					moduleStatus.setText(R.string.textView_empty);
					ImageButton toolbar_button_batt = findViewById(R.id.toolbar_button_batt);
					toolbar_button_batt.setImageResource(R.drawable.ic_battery_unknown);
					ImageButton toolbar_button_bt = findViewById(R.id.toolbar_button_bt);
					toolbar_button_bt.setImageResource(R.drawable.ic_bluetooth_not_connected);
					deviceState = getString(R.string.ui_device_not_connected);
					ProgressBar pbar = findViewById(R.id.progressBar);
					pbar.setProgress(100);
					// After this reset the battery button reports 0% rather than staying silent as
					// it did at launch.
					vbatt_percent = 0;
					TextView statusText = findViewById(R.id.textView_status);
					statusText.setText(R.string.status_program_end);
					InfoDialogFragment alertDialog = InfoDialogFragment.newInstance(R.string.dialog_work_finished);
					alertDialog.show(getSupportFragmentManager(), "dialog");
                }
            }
        }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("onActivityResult");

		switch (requestCode) {
			case REQUEST_CONNECT_DEVICE_SECURE:
				if (resultCode == Activity.RESULT_OK) {
					Timber.d("REQUEST_CONNECT_DEVICE_SECURE");
				}
				break;
			case REQUEST_CONNECT_DEVICE_INSECURE:
				if (resultCode == Activity.RESULT_OK) {
					Timber.d("REQUEST_CONNECT_DEVICE_INSECURE");
				}
				break;
			case REQUEST_ENABLE_BT:
				// Cleared first, whatever the result, so a later "turn on" broadcast can ask
				// again.
				alreadySendingBTOn = false;
				// When the request to enable Bluetooth returns
				if (resultCode == Activity.RESULT_OK) {
					// Bluetooth is now enabled
					Timber.d("onActivityResult - RESULT_OK");
					// With Bluetooth on and a run in progress, the service state is set back to
					// STATE_PROGRAM_SETUP_VARIABLES to restart setup. If the service is not bound,
					// it is bound again instead.
					if (boundMain) {
						if(serviceMain.stateProgram > 0) {
							Timber.d("onActivityResult - setupChat");
							serviceMain.stateProgram = MessagesConstants.STATE_PROGRAM_SETUP_VARIABLES;
						}
					} else {
						Timber.d("onActivityResult - bindMainService");
						bindMainService();
					}
				} else {
					// User did not enable Bluetooth or an error occurred
					Timber.d("BT not enabled, bound = %s", boundMain);
					if (boundMain) {
						Timber.d("stateProgram = %s", serviceMain.stateProgram);
						// If the user refused and a run is in progress, the run is ended by
						// setting the service to STATE_PROGRAM_STOP.
						if (serviceMain.stateProgram > 0) {
							Timber.d("onActivityResult - STATE_PROGRAM_STOP");
							serviceMain.stateProgram = MessagesConstants.STATE_PROGRAM_STOP;
						}
					}
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case MY_PERMISSION_ACCESS_MAIN:
				int size = grantResults.length;
				// An empty results array, which Android delivers when the request is cancelled,
				// leaves both flags unchanged.
				if(size > 0) {
					Timber.e("grantResults.length = %s", size);
					// Permissions and results are paired by index. Only the fine-location and
					// write-storage entries change flags; the coarse-location and read-storage
					// results are not checked.
					for (int i = 0; i < permissions.length; i++) {
						String permission = permissions[i];
						int grantResult = grantResults[i];
						if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
							if (grantResult == PackageManager.PERMISSION_GRANTED) {
								Timber.w("Access location - granted");
								accessGPS = true;
								// Any earlier location binding is dropped before binding again, so
								// a repeated grant leaves one binding.
								if(boundLocation) unbindService(connectionLocationListenerService);
								Timber.d("bindLocationService. boundMain = %s", boundLocation);
								bindLocationService();
								Timber.d("...........ok. boundMain = %s", boundLocation);
							} else {
								Timber.w("Access location - not granted");
								accessGPS = false;
							}
						}

						if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							if (grantResult == PackageManager.PERMISSION_GRANTED) {
								Timber.w("Access memory - granted");
								accessMemory = true;
							} else {
								Timber.w("Access memory - not granted");
								accessMemory = false;
							}
						}
					}
				}
				break;
		}
	}

	public void getRTOData() {
		ListView lvMain = findViewById(R.id.listView_RTO);
		// Rebuilds the adapter from db.get_RTO on every call, replacing the whole list. The
		// refresh loop calls it once a second during a run.
		String[] rto = db.get_RTO().toArray(new String[0]);
		ArrayAdapter<String> adapter =
				new ArrayAdapter<>(this, R.layout.item, R.id.tvText_opName, rto);
		try {
			lvMain.setAdapter(adapter);
		}catch (Exception e){
			Timber.e("Помилка: " + e.getClass().toString() + " | " + e.getMessage());
		}
	}

	public void getLocationData() {
		// Replaces the cached pair with the database copy that the save and toolbar handlers read.
		// A latitude within ±0.001 of zero, or a list too short to index, shows the not-found
		// icon.
		location = db.getLocation();
		ImageButton imageView = findViewById(R.id.toolbar_button_loc);
		try {
			if (location.get(0) > -0.001 && location.get(0) < 0.001) {
				imageView.setImageResource(R.drawable.ic_location_not_finded);
			} else {
				imageView.setImageResource(R.drawable.ic_location_finded);
			}
		}catch (Exception e){
			imageView.setImageResource(R.drawable.ic_location_not_finded);
		}
	}

	private void updateData() {
		Timber.d("updateData");
		// The null check makes sure only one loop exists. The runnable runs at once through post,
		// then reposts itself every 1000 ms whether or not it refreshed anything.
		if (handler == null) {
			handler = new Handler();
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (boundMain) {
						// Data is pulled only while the service is bound and stateProgram is above
						// zero, so an idle or unbound service leaves the list and location
						// untouched.
						if(serviceMain.stateProgram > 0){
							getRTOData();
							getLocationData();
						}
					}
					handler.postDelayed(this, 1000);
				}
			});
		}
	}

	/**
	 * Writes filename_COL.txt, filename_ROW.txt and filename_RAW-DATA.txt. Each has the same
	 * header: a format line, DATETIME, device name, serial, CURR_LON, CURR_LAT, PLACE-FILENAME and
	 * a blank line. Returns true only if all three writes succeed. A failure in the first two is
	 * recorded and the next file is still attempted.
	 */
	public boolean SaveDataToFile(Context context, String filename){

		boolean rez;
		File folder = null;
		File pathToFile;

		// отримуємо теперішню системну дату і час
		SimpleDateFormat curDateTime = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy", Locale.US );
		String currentDateandTime = curDateTime.format(Calendar.getInstance().getTime());

		TextView deviceNameTextView = findViewById(R.id.textView_deviceName);
		TextView deviceSerialTextView = findViewById(R.id.textView_serial);

		// ЗАПИС ДАННИХ ПРИВ'ЯЗКИ ДО БС: filename_COL.txt (SdDir/RTOMaker/)
		try
		{
				String state = Environment.getExternalStorageState();
				// Files go to an RTOMaker folder on external storage when it is mounted. Otherwise
				// they go to the app cache directory, where folder stays null and no directory is
				// created.
				if (state.equals(Environment.MEDIA_MOUNTED)) {
					File SdDir = Environment.getExternalStorageDirectory();
					folder = new File(SdDir, "RTOMaker");
					pathToFile = new File(folder, filename + "_COL.txt");
				} else {
					pathToFile = new File(context.getCacheDir(), filename + "_COL.txt");
				}
			if(folder!=null && !folder.exists()){
				Timber.e("path not exist!!");
				if (folder.mkdirs()) {
					Timber.i("Path created.");
				} else {
					Timber.i("Path not created!");
				}
			}

			PrintWriter pw;
			// Opening and closing a PrintWriter truncates the file to empty, so the append-mode
			// FileWriter below replaces any earlier file of the same name instead of adding to it.
			pw = new PrintWriter(pathToFile);
			pw.close();

			FileWriter writer = new FileWriter(pathToFile, true);

			writer.write("RTO MAKER OUTPUT FILE v.2 - COL\r\n");
			writer.write("DATETIME=" + currentDateandTime + "\r\n");
			writer.write("DEVICE BTNAME=" + deviceNameTextView.getText() + "\r\n");
			writer.write("DEVICE SERIAL=" + deviceSerialTextView.getText() + "\r\n");
			String locationStr;
			try {
				// Longitude is written before latitude. The fixed fallback is used only when the
				// location list has no entry at that index.
				locationStr = "CURR_LON=" + String.format(Locale.getDefault(), "%1$,.7f", location.get(1)) + "\r\n";
			}catch (Exception e){
				locationStr = "CURR_LON=0,000000\r\n";
			}
			writer.write(locationStr);
			try {
				locationStr = "CURR_LAT=" + String.format(Locale.getDefault(), "%1$,.7f", location.get(0)) + "\r\n";
			}catch (Exception e){
				locationStr = "CURR_LAT=0,000000\r\n";
			}
			writer.write(locationStr);
			writer.write("PLACE-FILENAME=" + filename + "_COL.txt\r\n");

			writer.write("\r\n");

			String name = "Назва оператора";
			String type = "Тип оператора";
			String lac = "LAC";
			String cid = "CID";
			String rssi = "Рівень сигналу";
			String bsic = "MCCMNC";

			// A tab-separated header row. Each row from db.getDataCols is then joined with a tab
			// after every field, so ["A","B"] becomes "A\tB\t\r\n".
			writer.write(name + "\t" + type + "\t" + lac +"\t" + cid +"\t" + rssi +"\t" + bsic + "\r\n");

			ArrayList<ArrayList<String>> cols = db.getDataCols();
			for(int i=0; i<cols.size(); i++){
				ArrayList<String> c = cols.get(i);
				String s = "";
				for(int k=0; k<c.size(); k++) {
					String b = c.get(k);
					s += b + "\t";
				}
				s += "\r\n";
				writer.write(s);
			}

			writer.flush();
			writer.close();

			// Set only when the COL file succeeds; the ROW step can still clear it.
			rez = true;
		} catch(Exception e) {
			Timber.e("Помилка: class=" + e.getClass().getName() + "; Message = " + e.getMessage());
			rez = false;
		}

		// ЗАПИС СПИСКУ РТО: filename_ROW.txt (SdDir/RTOMaker/)
		try
		{
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				File SdDir = Environment.getExternalStorageDirectory();
				folder = new File(SdDir, "RTOMaker");
				pathToFile = new File(folder, filename + "_ROW.txt");
			} else {
				pathToFile = new File(context.getCacheDir(), filename + "_ROW.txt");
			}

			if(folder!=null && !folder.exists()){
				Timber.e("path not exist!!");
				if (folder.mkdirs()) {
					Timber.i("Path created.");
				} else {
					Timber.i("Path not created!");
				}
			}

			PrintWriter pw;
			pw = new PrintWriter(pathToFile);
			pw.close();

			FileWriter writer = new FileWriter(pathToFile, true);

			writer.write("RTO MAKER OUTPUT FILE v.2 - ROW\r\n");
			writer.write("DATETIME=" + currentDateandTime + "\r\n");
			writer.write("DEVICE BTNAME=" + deviceNameTextView.getText() + "\r\n");
			writer.write("DEVICE SERIAL=" + deviceSerialTextView.getText() + "\r\n");
			String locationStr;
			try {
				locationStr = "CURR_LON=" + String.format(Locale.getDefault(), "%1$,.7f", location.get(1)) + "\r\n";
			}catch (Exception e){
				locationStr = "CURR_LON=0,000000\r\n";
			}
			writer.write(locationStr);
			try {
				locationStr = "CURR_LAT=" + String.format(Locale.getDefault(), "%1$,.7f", location.get(0)) + "\r\n";
			}catch (Exception e){
				locationStr = "CURR_LAT=0,000000\r\n";
			}
			writer.write(locationStr);

			writer.write("PLACE-FILENAME=" + filename + "_ROW.txt\r\n");
			writer.write("\r\n");

			// One RTO entry per CRLF-terminated line, the same strings getRTOData shows in the
			// list.
			ArrayList<String> rto = db.get_RTO();

			String s = "";
			for(int i=0; i<rto.size(); i++) {
				String b = rto.get(i);
				s += b + "\r\n";
			}
			writer.write(s);

			writer.flush();
			writer.close();
		} catch(Exception e) {
			Timber.e("Помилка: class=" + e.getClass().getName() + "; Message = " + e.getMessage());
			rez = false;
		}

		// ЗАПИС СИРИХ ДАНИХ: filename_RAW-DATA.txt (SdDir/RTOMaker/)
		try
		{
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				File SdDir = Environment.getExternalStorageDirectory();
				folder = new File(SdDir, "RTOMaker");
				pathToFile = new File(folder, filename + "_RAW-DATA.txt");
			} else {
				pathToFile = new File(context.getCacheDir(), filename + "_RAW-DATA.txt");
			}

			if(folder!=null && !folder.exists()){
				Timber.e("path not exist!!");
				if (folder.mkdirs()) {
					Timber.i("Path created.");
				} else {
					Timber.i("Path not created!");
				}
			}

			PrintWriter pw;
			pw = new PrintWriter(pathToFile);
			pw.close();

			FileWriter writer = new FileWriter(pathToFile, true);

			writer.write("RTO MAKER OUTPUT FILE v.2 - RAW-DATA\r\n");
			writer.write("DATETIME=" + currentDateandTime + "\r\n");
			writer.write("DEVICE BTNAME=" + deviceNameTextView.getText() + "\r\n");
			writer.write("DEVICE SERIAL=" + deviceSerialTextView.getText() + "\r\n");
			String locationStr;
			try {
				locationStr = "CURR_LON=" + String.format(Locale.getDefault(), "%1$,.7f", location.get(1)) + "\r\n";
			}catch (Exception e){
				locationStr = "CURR_LON=0,000000\r\n";
			}
			writer.write(locationStr);
			try {
				locationStr = "CURR_LAT=" + String.format(Locale.getDefault(), "%1$,.7f", location.get(0)) + "\r\n";
			}catch (Exception e){
				locationStr = "CURR_LAT=0,000000\r\n";
			}
			writer.write(locationStr);

			writer.write("PLACE-FILENAME=" + filename + "_RAW-DATA.txt\r\n");
			// These two extra header lines name the reference document and the section that define
			// the raw survey record format.
			writer.write("FORMAT-SRC=" +
					"https://www.telit.com/wp-content/uploads/2018/01/" +
					"Telit-LE910-V2-Modules-AT-Commands-Reference-Guide-r3.pdf\r\n");
			writer.write("FORMAT-DETAILS=Item 5.1.6.2.2 - Network Survey (Numeric Format) - #CSURVC\r\n");
			writer.write("\r\n");

			// Raw survey lines are copied one per line, unchanged.
			ArrayList<String> rawdata = db.get_raw_data();

			String s = "";
			for(int i=0; i<rawdata.size(); i++) {
				String b = rawdata.get(i);
				s += b + "\r\n";
			}
			writer.write(s);

			writer.flush();
			writer.close();
		} catch(Exception e) {
			Timber.e("Помилка: class=" + e.getClass().getName() + "; Message = " + e.getMessage());
			// A failure on this third file returns false at once; otherwise the result reflects
			// the first two files.
			return false;
		}
		return rez;
	}

	/**
	 * Only act 1 is handled; other values do nothing. If both permissions are already granted, the
	 * flags are set and the location service is rebound here. Otherwise the results arrive in
	 * onRequestPermissionsResult.
	 */
	public void checkPermissions(int act){
		switch (act){
			case 1:
				//Запрашиваем разрешение
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					Timber.d("Дозволи вже надано");
					accessGPS = true;
					accessMemory = true;
					if (boundLocation) unbindService(connectionLocationListenerService);
					Timber.d("bindLocationService. boundMain = %s", boundLocation);
					bindLocationService();
					Timber.d("...........ok. boundMain = %s", boundLocation);
				} else {
					Timber.d("Если ACCESS_FINE_LOCATION && PERMISSION_GRANTED");
					//if the permission is not granted we need to request the permission via dialog popup
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						Timber.d("  Если Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
							Timber.d("    Если Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q");
							// The request includes coarse location and read storage next to the
							// two permissions the flags track; the oldest branch leaves out read
							// storage.
							ActivityCompat.requestPermissions(this,
									new String[]{
											Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											Manifest.permission.READ_EXTERNAL_STORAGE},
									MY_PERMISSION_ACCESS_MAIN);
						} else {
							Timber.d("    иначе Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q");
							ActivityCompat.requestPermissions(this,
									new String[]{
											Manifest.permission.ACCESS_FINE_LOCATION,
											Manifest.permission.ACCESS_COARSE_LOCATION,
											Manifest.permission.WRITE_EXTERNAL_STORAGE,
											Manifest.permission.READ_EXTERNAL_STORAGE},
									MY_PERMISSION_ACCESS_MAIN);
						}
					} else {
						Timber.d("  иначе Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN");
						ActivityCompat.requestPermissions(this,
								new String[]{
										Manifest.permission.ACCESS_FINE_LOCATION,
										Manifest.permission.ACCESS_COARSE_LOCATION,
										Manifest.permission.WRITE_EXTERNAL_STORAGE},
								MY_PERMISSION_ACCESS_MAIN);
					}
				}
				break;
		}
	}

}
