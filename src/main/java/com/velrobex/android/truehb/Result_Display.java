/*
 * Shows the Hb reading passed in by the caller, saves it with the patient details held in shared
 * preferences, and drives the follow-up steps. onCreate extracts the numeric value, and a value of
 * 7 or lower forces one retest, tracked by the "count" preference. While the screen is in the
 * foreground, it registers a receiver for USB state broadcasts and binds UsbService, whose handler
 * shows serial messages. The navigation buttons send a command string to the device through that
 * service before leaving. After a successful save, a dialog offers patient tracking, which
 * continues on the OTP verification screen when a network is available.
 */
package com.velrobex.android.truehb;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velrobex.android.truehb.model.PatientRecord;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

public class Result_Display extends AppCompatActivity {
    TextView hbResultView;
    Button saveButton;
    /**
     * Text state shared between onCreate, saveReport and showTrackingDialog; pregnant and mobile
     * are set only by saveReport, so showTrackingDialog must run after it.
     */
    String mobile,hbResult,hbValue,dateText,timeText,pregnant;
    SharedPreferences prefs;
    /**
     * Built once from MainActivity.serverUrl when the class is initialised.
     */
    public static final String uploadUrl=MainActivity.serverUrl+"addpatient.php";

    PatientDbHelper dbHelper;
    /**
     * Captured once in onCreate, so the saved date and time are those of opening this screen, not
     * of pressing save.
     */
    Date testDate;
    private UsbService usbService;
    private ResultHandler resultHandler;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result__display);
        dbHelper=new PatientDbHelper(this);
        testDate=new Date();
        resultHandler=new ResultHandler(this);
        hbResultView=findViewById(R.id.txthbresult);
        saveButton=findViewById(R.id.btnsave);
        hbResult=getIntent().getStringExtra("hbresult");
        // Drops the first four characters of the extra, so the extra must be at least that long;
        // for example, "Hb: 11.2 g/dL" gives "11.2 g/dL", which is shown as is.
        hbValue=hbResult.substring(4);
        hbResultView.setText(hbValue);
        prefs=getSharedPreferences("userdata",MODE_PRIVATE);
        // Keeps only digits and dots before parsing, so "11.2 g/dL" parses as 11.2; text with no
        // digits left would make parseFloat throw.
        float hbf=Float.parseFloat(hbValue.replaceAll("[^0-9.]",""));
        // A low reading is accepted only on the second attempt. With count 0, a value such as 6.5
        // disables saving and asks for a retest, and OK stores count 1 and returns to Screen3. On
        // the next visit count is 1, so even 6.8 takes the else branch, which resets count to 0
        // and leaves saving enabled.
        if(hbf<=7 && prefs.getInt("count",0)<1) {
            saveButton.setEnabled(false);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Retest");
            builder.setMessage("Hb value is abnormally low.Please repeat the test to confirm the value");
            builder.setCancelable(false);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(usbService!=null)
                        usbService.writeData("U371".getBytes());
                    SharedPreferences.Editor editor=prefs.edit();
                    editor.putInt("count",1);
                    // commit writes synchronously, so the count is stored before this screen
                    // finishes and the next screen reads it.
                    editor.commit();
                    Intent homeIntent=new Intent(Result_Display.this,Screen3.class);
                    startActivity(homeIntent);
                    finish();

                }
            });
            builder.setNegativeButton("", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alertCancel=builder.create();
            alertCancel.show();//display alert dialog with above options
        }
        else{//otherwise the retest count is reset to 0
            SharedPreferences.Editor editor=prefs.edit();
            editor.putInt("count",0);
            editor.commit();
        }
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveReport();


            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume, so the receiver and the binding exist only while the activity is
        // resumed. The handler is detached before unbinding so the service no longer holds this
        // activity's handler.
        unregisterReceiver(usbReceiver);
        if (usbService != null) usbService.setHandler(null);
        unbindService(usbConnection);
    }
    @Override
    public void onResume() {
        super.onResume();
        registerUsbReceiver();
        // No extras are passed, so startUsbService only starts the service and binds to it.
        startUsbService(UsbService.class, usbConnection, null);
    }
    private void registerUsbReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        registerReceiver(usbReceiver, filter);
    }
    private void startUsbService(Class<?> service, ServiceConnection serviceConnection, Bundle extras) {
        // UsbService.isRunning prevents starting a second instance; binding happens every time,
        // because onPause always unbinds.
        if (!UsbService.isRunning) {
            Intent startService = new Intent(this, service);
            // Extras are copied key by key as strings, so a non-string value would arrive as null.
            if (extras != null && !extras.isEmpty()) {
                Set<String> keys = extras.keySet();
                for (String key : keys) {
                    String extra = extras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            startService(startService);
        }
        Intent  bindingIntent=new Intent(this,service);
        bindService(bindingIntent,serviceConnection,Context.BIND_AUTO_CREATE);
    }
    /**
     * Inserts one record built from the current reading and the patient details stored in
     * preferences, then offers tracking. Every missing preference becomes "NA". On success, the
     * save button is disabled, so one visit saves the reading at most once. On failure, whether a
     * false result or an exception, the button stays enabled for another attempt.
     */
    void saveReport(){

        // Writes the date as yyyy-MM-dd and the time in 12-hour form with AM/PM, both taken from
        // testDate.
        SimpleDateFormat testDateFormat=new SimpleDateFormat("yyyy-MM-dd");
        dateText=testDateFormat.format(testDate);
        SimpleDateFormat testTimeFormat=new SimpleDateFormat("h:mm a");
        timeText=testTimeFormat.format(testDate);
        String name=prefs.getString("pName","NA");
        String age=prefs.getString("pAge","NA");//getting patient details from sharedpreferences
        String gender=prefs.getString("pGender","NA");
        String place=prefs.getString("pPlace","NA");
        String aadhar=prefs.getString("pAadhar","NA");
        pregnant=prefs.getString("pPregnant","NA");
        String pallor=prefs.getString("pPallor","NA");
        String height=prefs.getString("pHeight","NA");
        String weight=prefs.getString("pWeight","NA");
        String dob=prefs.getString("pDob","NA");
        String bpSystolic=prefs.getString("pBpSystolic","NA");
        String bpDiastolic=prefs.getString("pBpDiastolic","NA");
        mobile=prefs.getString("pMob","NA");
        String healthWorkerCategory=prefs.getString("pHealthWorkerCategory","NA");
        String username=prefs.getString("username","NA");
        String rchPortal=prefs.getString("pRchPortal","NA");
        String district=prefs.getString("pDistrict","NA");
        String healthBlock=prefs.getString("pHealthBlock","NA");
        String parentInstitution=prefs.getString("pParentInstitution","NA");
        String subcentre=prefs.getString("pSubcentre","NA");
        try{
            PatientRecord p=new PatientRecord(name,age,place,aadhar,gender,height,weight,pallor,pregnant,dob,bpSystolic,
                    bpDiastolic,mobile,username,"NO","0",dateText,timeText,hbValue,rchPortal,healthWorkerCategory,district,
                    healthBlock,parentInstitution,subcentre);
            boolean status=dbHelper.insertPatient(p);
            if(status){
                Toast.makeText(getApplicationContext(),"Report Generated",Toast.LENGTH_LONG).show();
                saveButton.setEnabled(false);
                saveButton.setText("Report Genrated");
                showTrackingDialog();//ask whether to start tracking the patient

            }
            else
                Toast.makeText(getApplicationContext(),"Data not saved to database",Toast.LENGTH_LONG).show();
        }
        catch (Exception e){
            Toast.makeText(getApplicationContext(),"Data not saved to database",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Counts a network that is still connecting as available; no active network yields false.
     */
    boolean isNetworkAvailable(){
        ConnectivityManager cm=(ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo=cm.getActiveNetworkInfo();
        return  networkInfo!=null && networkInfo.isConnectedOrConnecting();
    }
    /**
     * A pregnant patient (exactly "YES") or a value below 8 gets only Start Tracking and Do It
     * Later; everyone else also gets Tracking Not Required. For example, pregnant "NO" with 9.1
     * shows three buttons, while 7.9 shows two. Reads pregnant, so it must run after saveReport.
     */
    void showTrackingDialog(){
        AlertDialog.Builder builder;
        float hbf=Float.parseFloat(hbValue.replaceAll("[^0-9.]",""));
        if(pregnant.equals("YES") || hbf<8) {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Patient Tracking");
            builder.setCancelable(false);
            builder.setPositiveButton("Start Tracking", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isNetworkAvailable()) {
                        // The id is read at click time and handed to Otp_Verification as "testid";
                        // without a network, the dialog closes and only a toast appears.
                        String lastTestId = dbHelper.getLastTestId();
                        Intent otpIntent = new Intent(Result_Display.this, Otp_Verification.class);
                        otpIntent.putExtra("testid", lastTestId);
                        startActivity(otpIntent);
                    } else
                        Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
                }

            });
            builder.setNegativeButton("Do It Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                }
            });
        }
        else {
            builder = new AlertDialog.Builder(this);
            builder.setTitle("Patient Tracking");
            builder.setCancelable(false);
            builder.setPositiveButton("Start Tracking", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (isNetworkAvailable()) {
                        String lastTestId = dbHelper.getLastTestId();
                        Intent otpIntent = new Intent(Result_Display.this, Otp_Verification.class);
                        otpIntent.putExtra("testid", lastTestId);
                        startActivity(otpIntent);
                    } else
                        Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
                }

            });

            builder.setNegativeButton("Do It Later", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setNeutralButton("Tracking Not Required", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // A failed status update is reported, and the dialog closes either way.
                    String lastTestId = dbHelper.getLastTestId();
                    try{
                        dbHelper.updateTrackingStatus(lastTestId, "NOT REQUIRED",mobile);
                    }catch (Exception e){
                        Toast.makeText(getApplicationContext(),"Data not saved to database",Toast.LENGTH_LONG).show();
                    }

                }
            });
        }

        builder.show();
    }
    /**
     * Sends one command to the device if the service is bound, then reopens Screen3; without a
     * bound service, the command is skipped and navigation still happens.
     */
    public void retest(View v){
        if(usbService!=null)
            usbService.writeData("U371".getBytes());
        Intent screen3I=new Intent(this,Screen3.class);
        startActivity(screen3I);
        finish();

    }
    /**
     * Sends the same command as retest, but goes to Patient_Input to enter a new patient.
     */
    public void startNewTest(View v){
        if(usbService!=null)
            usbService.writeData("U371".getBytes());
        Intent patientIntent=new Intent(this,Patient_Input.class);
        startActivity(patientIntent);
        finish();

    }
    /**
     * Sends a different command from the other two buttons, then returns to MainActivity.
     */
    public void device_off(View v){
        if(usbService!=null)
            usbService.writeData("U370".getBytes());
        Intent mainIntent=new Intent(this,MainActivity.class);
        startActivity(mainIntent);
        finish();


    }

    /**
     * Turns each of the five actions registered in registerUsbReceiver into a short toast; any
     * other action returns without showing one.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message="";
            switch (intent.getAction()) {
                case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                    message="USB Ready";
                    break;
                case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                    message="USB Permission not granted";
                    break;
                case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                    message="No USB connected";
                    break;
                case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                    message="USB disconnected";

                    break;
                case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                    message="USB device not supported";
                    break;
                default:
                    return;
            }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Holds the service reference only between connect and disconnect, which is why every
     * writeData call checks for null first.
     */
    private final ServiceConnection usbConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            usbService = ((UsbService.LocalBinder) service).getService();
            usbService.setHandler(resultHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            usbService = null;
        }
    };
    /**
     * Handles messages the service posts: what 0 carries a string from the serial port shown as a
     * toast, 1 and 2 show fixed labels, and other codes are ignored.
     */
    private class ResultHandler extends Handler {
        private final WeakReference<Result_Display> activityRef;

        public ResultHandler(Result_Display activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // message from the serial port
                    String data = (String) msg.obj;
                    Toast.makeText(Result_Display.this,data,Toast.LENGTH_SHORT).show();
                    break;

                case 1:
                    Toast.makeText(activityRef.get(), "CTS_CHANGE", Toast.LENGTH_LONG).show();
                    break;

                case 2:
                    Toast.makeText(activityRef.get(), "DSR_CHANGE", Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }
}
