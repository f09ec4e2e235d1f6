/*
 * Lets a user record a medicine status for one patient, day by day, on a calendar, and saves each
 * choice to the server. onCreate reads the patient id and name from the launching intent.
 * loadTrackingData then fetches the saved entries and marks each date: grey for YES, black for any
 * other status. Tapping today or an earlier day builds selectedDate and opens showReasonDialog,
 * which pre-checks the stored status. Submit hands selectedDate and selectedStatus to saveStatus,
 * which posts them and marks the day on success. onBackPressed unmarks every date held in
 * trackingEntries and markedDates before closing.
 */
package com.velrobex.android.truehb;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sun.bob.mcalendarview.MCalendarView;
import sun.bob.mcalendarview.listeners.OnDateClickListener;
import sun.bob.mcalendarview.vo.DateData;

import com.velrobex.android.truehb.model.Patient;

public class Manual_Tracking_Calander extends AppCompatActivity {


    /**
     * Bound in onCreate and set to null in onBackPressed, only after every mark from both date
     * lists has been removed.
     */
    MCalendarView calendarView = null;
    /**
     * Entries from the last load, in server order; showReasonDialog reads them to pre-check a
     * status, and onBackPressed unmarks their dates.
     */
    ArrayList<Patient> trackingEntries;
    /**
     * Dates marked after a successful save in this session, kept so onBackPressed can unmark them;
     * a date saved twice is added twice.
     */
    ArrayList<String> markedDates;
    ProgressDialog progressDialog;
    /**
     * Built by the date click listener as day/month/year without zero padding, so day 5 of month 3
     * becomes 5/3/ followed by the year; Submit sends this field, not the dialog's argument.
     */
    String selectedDate;
    /**
     * Status string sent on Submit; showReasonDialog resets it to YES each time it opens and then
     * may overwrite it with the pre-checked button's label.
     */
    String selectedStatus="YES";
    String patientId, patientName;
    RadioButton checkedButton;
    RadioGroup reasonGroup;
    /**
     * Inflated anew by each showReasonDialog call; checkBtn looks the checked button up inside it,
     * so it must be the view of the dialog currently open.
     */
    View dialogView;
    RadioButton reasonButtonYes, reasonButton1, reasonButton2, reasonButton3;
    public static final String showDetailsUrl = MainActivity.serverUrl + "show_all_patient_medicine_details.php";
    public static final String addTrackingStatusUrl = MainActivity.serverUrl + "add_patient_tracking_status.php";


    /**
     * Builds the status dialog for the tapped date. It scans every loaded entry and keeps the
     * status of the last one whose date string equals conductedDate exactly, so a match needs the
     * server date in the same unpadded day/month/year form.
     */
    private void showReasonDialog(String conductedDate) {

        dialogView = getLayoutInflater().inflate(R.layout.custom_alert_dialog, null);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);


        String reason = "";
        for (Patient item : trackingEntries) {
            if (item.getDate().equals(conductedDate)) {
                reason = item.getMedicineStatus();
            }
        }
        // Looked up in the freshly inflated view rather than the activity layout, so these fields
        // refer to the dialog being built now.
        reasonGroup = dialogView.findViewById(R.id.reasonGroup);
        reasonButtonYes = dialogView.findViewById(R.id.rBtnYes);
        reasonButton1 = dialogView.findViewById(R.id.rBtn1);
        reasonButton2 = dialogView.findViewById(R.id.rBtn2);
        reasonButton3 = dialogView.findViewById(R.id.rBtn3);
        // pre-check the status already saved for this date
        if (reason.equals(reasonButtonYes.getText().toString())) {
            reasonButtonYes.setChecked(true);
        } else if (reason.equals(reasonButton1.getText().toString())) {
            reasonButton1.setChecked(true);
        } else if (reason.equals(reasonButton2.getText().toString())) {
            reasonButton2.setChecked(true);
        } else if (reason.equals(reasonButton3.getText().toString())) {
            reasonButton3.setChecked(true);
        }
        // Submit sends the status the dialog shows: the one pre-checked, else YES
        selectedStatus = "YES";
        // -1 means no button is checked; checkBtn is skipped then, because its lookup of that id
        // would find no button.
        if (reasonGroup.getCheckedRadioButtonId() != -1) {
            checkBtn(reasonGroup);
        }

        // Not cancelable, so the dialog closes only through Submit or Cancel.
        dialogBuilder.setCancelable(false);
        // if submit button is clicked
        dialogBuilder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Connectivity is checked before queuing; without it nothing is sent and the
                // calendar keeps its current marks.
                if (isNetworkAvailable()) {
                    saveStatus(selectedDate, selectedStatus);
                } else {
                    Toast.makeText(getApplicationContext(), "Not saved check internet connection", Toast.LENGTH_SHORT).show();
                }
                dialog.cancel();

            }
        });

        // if cancel button is clicked
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialogBuilder.setView(dialogView);
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Posts one status for one date and patient. The calendar mark is added only when the reply is
     * JSON whose error flag is false. A true error flag gives no message and no mark. A reply that
     * is not JSON or lacks the error key, and any Volley error, both show the connection toast.
     */
    private void saveStatus(String date, final String status) {

        StringRequest saveStatusRequest = new StringRequest(Request.Method.POST, addTrackingStatusUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject result = new JSONObject(response);
                    if (!result.getBoolean("error")) {
                        Toast.makeText(getApplicationContext(), "Saved to server", Toast.LENGTH_SHORT).show();
                        if (status.equals("YES")) {
                            // Only markedDates grows here; trackingEntries keeps the values from
                            // the last load, so a save does not change what showReasonDialog
                            // pre-checks for this date.
                            markedDates.add(date);
                            // The marked style is set before each markDate so the new mark takes
                            // this colour; the split fields are passed last first, turning
                            // day/month/year into year, month, day.
                            calendarView.setMarkedStyle(1, Color.GRAY);
                            String[] dateSplit = date.split("/");
                            calendarView.markDate(Integer.parseInt(dateSplit[2]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[0]));
                        } else {
                            markedDates.add(date);
                            calendarView.setMarkedStyle(1, Color.BLACK);
                            String[] dateSplit = date.split("/");
                            calendarView.markDate(Integer.parseInt(dateSplit[2]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[0]));
                        }
                    }


                } catch (JSONException e) {
                    Toast.makeText(getApplicationContext(), "Not saved check internet connection", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("issue :", error.toString());
                Toast.makeText(getApplicationContext(), "Not saved check internet connection", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                // Sent as form fields: date and status are the values passed to saveStatus, while
                // patientId and patientName come from the launching intent.
                params.put("patient_id", patientId);
                params.put("name", patientName);


                params.put("date", date);
                params.put("medicine_status", status);
                params.put("patient_sync", "1");
                params.put("enteredby", "2");
                return params;
            }
        };

        VolleySingleton.getInstance(Manual_Tracking_Calander.this).addToRequestQueue(saveStatusRequest);
    }

    /**
     * Fetches this patient's saved entries and marks them. A body of exactly 1 is treated as no
     * data. Anything else is parsed as a JSON array of objects with patient_id, name, date and
     * medicine_status. A parse error, a missing key or a malformed date ends in the catch, and
     * marks already placed before the failure stay.
     */
    void loadTrackingData() {
        // Shown before queuing and dismissed on every response path, including the error listener,
        // since it cannot be cancelled by the user.
        progressDialog.show();
        final StringRequest request = new StringRequest(Request.Method.POST, showDetailsUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response.equals("1")) {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                } else {
                    try {
                        JSONArray jsonArray = new JSONArray(response);
                        // Cleared before refilling so a repeated load does not duplicate entries.
                        trackingEntries.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject entry = jsonArray.getJSONObject(i);
                            trackingEntries.add(new Patient(entry.getString("patient_id"), entry.getString("name"), entry.getString("date"), entry.getString("medicine_status")));
                        }
                        // mark each tracked date: grey for "YES", black otherwise
                        for (Patient item : trackingEntries) {
                            if (item.getMedicineStatus().equals("YES")) {
                                calendarView.setMarkedStyle(1, Color.GRAY);
                                // Indexes 2, 1 and 0 need at least three slash-separated numeric
                                // fields; fewer fields or non-digits throw and jump to the catch.
                                String[] dateSplit = item.getDate().split("/");
                                calendarView.markDate(Integer.parseInt(dateSplit[2]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[0]));
                            } else {
                                calendarView.setMarkedStyle(1, Color.BLACK);
                                String[] dateSplit = item.getDate().split("/");
                                calendarView.markDate(Integer.parseInt(dateSplit[2]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[0]));
                            }
                        }
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        progressDialog.dismiss();
                        Toast.makeText(getApplicationContext(), "No Data Found", Toast.LENGTH_LONG).show();
                    }

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(getApplicationContext(), "try again", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("my_fun", "2");
                // Concatenating with an empty string turns a missing intent extra into the text
                // null instead of a null map value.
                params.put("patient_id", patientId + "");
                return params;
            }
        };

        VolleySingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Returns true when the active network is connected or still connecting, so a true result does
     * not promise that a request will succeed.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    } // end of network check function

    /**
     * Reads the checked button of reasonGroup from the current dialogView and stores its label as
     * selectedStatus; the View argument is not read. With nothing checked the id is -1, so callers
     * test for that first, as showReasonDialog does.
     */
    public void checkBtn(View view) {
        int radioId = reasonGroup.getCheckedRadioButtonId();
        checkedButton = dialogView.findViewById(radioId);
        selectedStatus=checkedButton.getText().toString();

    }

    /**
     * Removes every mark placed from loaded entries and from saves in this session, then drops the
     * calendar reference and finishes; a date present in both lists is unmarked twice.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(trackingEntries.size()>0){
            for (Patient item : trackingEntries) {
                String[] dateSplit = item.getDate().split("/");
                calendarView.unMarkDate(Integer.parseInt(dateSplit[2]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[0]));
            }
        }
        if (markedDates.size() > 0) {
            for (String date : markedDates) {
                String[] dateSplit = date.split("/");
                calendarView.unMarkDate(Integer.parseInt(dateSplit[2]), Integer.parseInt(dateSplit[1]), Integer.parseInt(dateSplit[0]));
            }
        }
        calendarView = null;
        this.finish();
    }

    /**
     * Wires the calendar click handler, reads the patient from the intent and starts the first
     * load. The lists are created before loadTrackingData because its callbacks fill
     * trackingEntries. Without a network the activity finishes at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual__tracking__calander);

        calendarView = findViewById(R.id.calendar2);
        calendarView.setMarkedStyle(1);
        calendarView.setOnDateClickListener(new OnDateClickListener() {
            // Accepts today or any earlier day and opens the dialog; later days only show a toast.
            // DateData months run 1 to 12 while Calendar months run 0 to 11, hence the minus 1
            // when setting MONTH.
            @Override
            public void onDateClick(View cellView, DateData date) {
                try {
                    // checking future date was selected or not
                    Calendar calendarSelected = Calendar.getInstance();
                    calendarSelected.set(Calendar.DAY_OF_MONTH, date.getDay());
                    calendarSelected.set(Calendar.MONTH, date.getMonth() - 1);
                    calendarSelected.set(Calendar.YEAR, date.getYear());

                    Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                    int current_date = calendar.get(Calendar.DATE);
                    int current_year = calendar.get(Calendar.YEAR);
                    int current_month = calendar.get(Calendar.MONTH) + 1;
                    // calendarCurrent is created after calendarSelected, and both keep the current
                    // time of day. For today's cell the current millis are therefore equal or
                    // greater and the check passes, while the next day is a full day ahead and
                    // fails.
                    Calendar calendarCurrent = Calendar.getInstance();
                    calendarCurrent.set(Calendar.DAY_OF_MONTH, current_date);
                    calendarCurrent.set(Calendar.MONTH, current_month - 1);
                    calendarCurrent.set(Calendar.YEAR, current_year);


                    long currentDateMilli = calendarCurrent.getTimeInMillis();
                    long selectedDateMilli = calendarSelected.getTimeInMillis();
                    if (currentDateMilli >= selectedDateMilli) {
                        // Current date is selected or lower
                        selectedDate = date.getDay() + "/" + date.getMonth() + "/" + date.getYear();
                        showReasonDialog(selectedDate);
                        // show radio buttons on click
                    } else {
                        Toast.makeText(getApplicationContext(), "Future entries not accepted", Toast.LENGTH_LONG).show();
                    }

                } catch (Exception e) {
                }
            }

        });


        patientId = getIntent().getStringExtra("patient_id");
        patientName = getIntent().getStringExtra("name");

        // Not cancelable, so only the request callbacks close it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Processing...");
        progressDialog.setCancelable(false);

        trackingEntries = new ArrayList<>();
        markedDates = new ArrayList<>();
        if (isNetworkAvailable()) {
            loadTrackingData();
        } else {
            Toast.makeText(getApplicationContext(), "Internet not available, check connection", Toast.LENGTH_LONG).show();
            this.finish();
        }
    }
}
