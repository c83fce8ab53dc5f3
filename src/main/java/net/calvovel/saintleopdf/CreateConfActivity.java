/*
 * Collects the details of a conference, workshop or seminar in a form, checks them one by one, and
 * sends them as a query string to the server on a background task. The submit handler stops at the
 * first failed check and shows it in a dialog. A second path lets the user pick a file, copies it
 * under a timestamp name into the temporary upload folder and hands it to UploadToServer. That
 * name is kept in curPhoto, which the submit handler sends as the benefits file. The two date
 * fields share one calendar and one date listener, and curEdit records which field opened the
 * picker.
 */
package net.calvovel.saintleopdf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CreateConfActivity extends AppCompatActivity {
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    private static final int REQUEST_CAMERA = 2;

    /**
     * The whole array, not only storage, is requested in one prompt by verifyStoragePermissions,
     * under request code 1.
     */
    private static String[] PERMISSIONS_STORAGE = { android.Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA
            ,Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.READ_CONTACTS};

    /**
     * Both paths are set from the picked file in onActivityResult; selectedImagePath is the source
     * of the copy that gets uploaded.
     */
    String imageFilePath;
    String selectedImagePath;

    /**
     * Holds the timestamp-based name of the uploaded benefits file; empty means no file, which the
     * submit checks use to tell whether a file or typed text explains the benefits.
     */
    String curPhoto = "";
    /**
     * Tells onPostExecute which request a result belongs to; only value 3, set just before the
     * create request starts, is handled.
     */
    int cgiCmd;

    Spinner scountries;

    /**
     * Points at whichever date field opened the picker, so the one shared listener knows where to
     * write.
     */
    EditText curEdit;
    DatePickerDialog.OnDateSetListener date;
    Calendar myCalendar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_conf);

        final EditText confName = findViewById(R.id.fullName);
        final EditText locInfo = findViewById(R.id.location_info);
        final EditText startDate = findViewById(R.id.from_date);
        final EditText endDate = findViewById(R.id.to_date);
        final EditText benefits = findViewById(R.id.explanation_benefits);
        Button btnSubmit = findViewById(R.id.btn_submit);
        Button btnClear = findViewById(R.id.btn_clear);
        ImageView imgFileMgr = findViewById(R.id.filemgr);
        final RadioGroup radioAttendance = findViewById(R.id.eventTarget);


        // Names the uploaded benefits file; empty until a file is picked and uploaded.
        curPhoto = "";

        // The country list comes as one colon-separated string, split into the spinner entries.
        String[] dcountries = LibPDF.countries.split(":");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,dcountries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        scountries = findViewById(R.id.spinner_countries);
        scountries.setAdapter(adapter);

        // Set default to United States
        scountries.setSelection(adapter.getPosition("United States"));

        final EditText benefits1 = benefits;

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 counts as no country chosen, so the first entry of the list can never
                // be submitted.
                int pos = scountries.getSelectedItemPosition();
                if(pos <= 0) {
                    LibPDF.showOKonly("Error Message",
                            "Missing conference/workshop country location.",
                            CreateConfActivity.this);
                    return;
                }
                String country = scountries.getSelectedItem().toString();
                if (confName.getText().toString().trim().isEmpty()) {
                    LibPDF.showOKonly("Error Message",
                            "Missing conference/workshop/seminar full name.",
                            CreateConfActivity.this);
                    return;
                }
                if(locInfo.getText().toString().trim().isEmpty()){
                    LibPDF.showOKonly("Error Message",
                            "Missing conference/workshop/seminar location address.",
                            CreateConfActivity.this);
                    return;
                }
                if(startDate.getText().toString().trim().isEmpty()){
                    LibPDF.showOKonly("Error Message",
                            "Missing conference/workshop/seminar start date.",
                            CreateConfActivity.this);
                    return;
                }
                // Text typed by hand with an inner space is refused; the picker's yyyy-MM-dd text
                // never holds one.
                if(startDate.getText().toString().trim().contains(" ")) {
                    LibPDF.showOKonly("Error Message", "Invalid start Date.",
                            CreateConfActivity.this);
                    return;
                }
                String curDate = LibPDF.getCurrentDate();
                // The dates are compared as strings, which matches date order for zero-padded
                // yyyy-MM-dd text; a start date that sorts after today's string is refused.
                if((startDate.getText().toString().compareTo(curDate)>0)) {
                    LibPDF.showOKonly("Error Message", "Invalid start date",
                            CreateConfActivity.this);
                    return;
                }

                if(endDate.getText().toString().trim().isEmpty()){
                    LibPDF.showOKonly("Error Message",
                            "Missing conference/workshop/seminar end Date.",
                            CreateConfActivity.this);
                    return;
                }
                if(endDate.getText().toString().trim().contains(" ")) {
                    LibPDF.showOKonly("Error Message", "Invalid  end Date.",
                            CreateConfActivity.this);
                    return;
                }
                // Also a string comparison: an end date that sorts before the start date is
                // refused, while an equal date passes for a one-day event.
                if (endDate.getText().toString().compareTo(startDate.getText().toString()) < 0) {
                    LibPDF.showOKonly("Error Message", "Invalid start date",
                            CreateConfActivity.this);
                    return;
                }

                // With neither typed benefits nor an uploaded file, the user may still go on; an
                // answer of 1 ends the submit.
                if ((benefits.getText().toString().trim().isEmpty()) && curPhoto.isEmpty()) {
                    int ans = LibPDF.showYesNo("Warning",
                            "Missing conference/workshop/seminar benefits.\nDo you want to continue?",
                            CreateConfActivity.this);
                    if (ans == 1) {
                        return;
                    }
                }
                // Typed text and an uploaded file together are refused, so at most one benefits
                // source is sent.
                if(!benefits.getText().toString().trim().isEmpty() && !curPhoto.isEmpty()){
                    LibPDF.showOKonly("Error Message",
                            "You provided two sources for the benefits explanation.",
                            CreateConfActivity.this);
                    return;
                }

                // A result of -1 means no radio button in the group is checked.
                int eventTarget = radioAttendance.getCheckedRadioButtonId();
                if(eventTarget == -1){
                    LibPDF.showOKonly("Error Message",
                            "No event recipients selected.",
                            CreateConfActivity.this);
                    return;
                }

                // The checked button's own label text is what goes out as modeOfAttendance.
                RadioButton attendance = findViewById(eventTarget);
                    String demail = LibPDF.getEmail();
                    if (demail.isEmpty()) {
                        LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.",
                                CreateConfActivity.this);
                        return;
                    }

                    if (!LibPDF.isNetworkAvailable(CreateConfActivity.this)) {
                        LibPDF.showOKonly("Error Message", getString(R.string.no_internet),
                                CreateConfActivity.this);
                        return;
                    }
                    try {
                        // Each value is URL-encoded as UTF-8, so an address "Main St 1" with
                        // country "Spain" goes out as "Main+St+1%3BSpain"; curPhoto is appended as
                        // it stands.
                        String url = "cmd=createConf&fullName=" + URLEncoder.encode(confName.getText().toString().trim(), "UTF-8")
                                + "&locationAddress=" + URLEncoder.encode(locInfo.getText().toString().trim()+";"+country, "UTF-8")
                                + "&startDate=" + URLEncoder.encode(startDate.getText().toString().trim(), "UTF-8")
                                + "&endDate=" + URLEncoder.encode(endDate.getText().toString().trim(), "UTF-8")
                                + "&explanationOfBenefits=" + URLEncoder.encode(benefits.getText().toString().trim(), "UTF-8")
                                + "&modeOfAttendance=" + URLEncoder.encode(attendance.getText().toString(), "UTF-8")
                                + "&owner=" + URLEncoder.encode(demail, "UTF-8")
                                + "&bfile="+curPhoto;
                                url = LibPDF.serverName + "?" + url;
                                // Set before the task starts so that onPostExecute treats the
                                // reply as the create result.
                                cgiCmd = 3;
                                DownloadWebpageTask task = new DownloadWebpageTask();
                                // From API 11 on, executeOnExecutor lets this task run in parallel
                                // with other AsyncTasks instead of queuing behind them.
                                if (Build.VERSION.SDK_INT >= 11)
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                else
                                    task.execute(url);
                    } catch (Exception ee) {
                        // Encoding errors and failures to start the task end the click without any
                        // message.
                        ;
                    }
                }
        });

        imgFileMgr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent2 = new Intent(CreateConfActivity.this, FilePicker.class);
                // The picked path comes back through onActivityResult under this request code.
                startActivityForResult(intent2, LibPDF.REQUEST_PICK_FILE);
            }
        });

        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // DatePicker months are zero-based like Calendar.MONTH, so the value is stored
                // unchanged and updateLabel's format adds one: monthOfYear 8 is written as 09.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                updateLabel();
            }

        };
        // The one calendar keeps the last picked date, so each later picker opens on it instead of
        // on today.
        myCalendar = Calendar.getInstance();
        startDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Must be set before the dialog is shown, because the shared listener writes
                // through curEdit when a date is set.
                curEdit = startDate;
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                new DatePickerDialog(CreateConfActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        endDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                curEdit = endDate;
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                new DatePickerDialog(CreateConfActivity.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                        myCalendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view) {

                // An answer of 1 keeps the entries; otherwise the text fields are cleared, while
                // the country, the radio choice and curPhoto stay as they are.
                int ans = LibPDF.showYesNo("Confirmation", "Clear entries?",
                        CreateConfActivity.this);
                if (ans == 1) {
                    return;
                }
                confName.setText("");
                locInfo.setText("");
                startDate.setText("");
                endDate.setText("");
                benefits1.setText("");
            }
        });
        Handler handler = new Handler();
        // Hides the soft keyboard after the layout has had time to settle; if no view holds focus,
        // the call throws and the catch drops it.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    hideKeyBoard(CreateConfActivity.this);
                } catch (Exception ee) {
                    ;
                }
            }
        }, 1500L);
    }

    private void updateLabel() {

        // The US locale keeps digits ASCII, so the string comparisons in the submit checks stay
        // valid whatever the device language.
        String myFormat = "yyyy-MM-dd";
        SimpleDateFormat sdf = new SimpleDateFormat(myFormat, Locale.US);
        curEdit.setText(sdf.format(myCalendar.getTime()));
    }
    /**
     * Uses the window of the focused view to hide the keyboard; it needs a focused view to exist.
     */
    public void hideKeyBoard(AppCompatActivity mActivity) {
        if (mActivity != null) {
            InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                // hide the softkeyboard
                inputManager.hideSoftInputFromWindow(mActivity.getCurrentFocus().getWindowToken(), 0);
            }
        }
    }
    /**
     * Downloads the requested URL and returns the response
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // urls comes from the execute() call: urls[0] is the url.
            try {
                return LibPDF.downloadUrl(urls[0]);
            } catch (IOException e) {
                // a network failure is told as the server tells its errors
                return "Error: Unable to complete request.";
            }
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // A trailing newline from the server is stripped before the text is shown or checked.
            String s = LibPDF.removeLastCharIfNewline(result);
            if (cgiCmd == 3) {
                // Any reply containing "Error:" is shown as it stands, including the
                // network-failure text from doInBackground; any other reply counts as success.
                if (s.contains("Error:")) {
                    LibPDF.showOKonly("Error Message", s, CreateConfActivity.this);
                } else {
                    try {
                        LibPDF.showOKonly("Confirmation", "Record has been successfully created.", CreateConfActivity.this);
                        // The screen closes once the create succeeds, so the form cannot be sent
                        // twice from it.
                        finish();
                    } catch (Exception e) {
                        LibPDF.showOKonly("Error Message", "Unable to complete request.", CreateConfActivity.this);
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // A cancelled picker can return no intent, and then nothing is done, not even the
            // superclass call.
            if(data == null) {
                return;
            }
            super.onActivityResult(requestCode, resultCode, data);

            File selectedFile = null;
            switch (requestCode) {
                case LibPDF.REQUEST_PICK_FILE:
                    if (resultCode == Activity.RESULT_OK && data.hasExtra("file_path")) {
                        // An answer of 1 cancels the upload before any earlier files are removed.
                        int ans = LibPDF.showYesNo("Confirmation", "Upload document?", this);
                        if (ans == 1) {
                            return;
                        }
                        // Earlier uploads are cleared first, so only the new pick stays in the
                        // upload folder.
                        LibPDF.deleteUploadedFiles();
                        selectedFile = new File(data.getStringExtra("file_path"));
                        selectedImagePath = selectedFile.getAbsolutePath();
                        String demail = LibPDF.getEmail();
                        if (demail.isEmpty()) {
                            LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.",
                                    this);
                            return;
                        }
                        String suffix = LibPDF.fileExt(selectedImagePath);

                        // The upload is renamed to a timestamp plus the source file's extension,
                        // and this name is what the submit later sends as bfile.
                        curPhoto = LibPDF.myGetTimeStamp() + "." + suffix;
                        File dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                        // Removes a leftover file with the same name so that the copy starts from
                        // nothing.
                        if (dest.exists()) {
                            dest.delete();
                        }
                        File src = new File(selectedImagePath);

                        // With no write permission, the permission request starts and the copy and
                        // upload are skipped for this pick.
                        boolean bret = verifyStoragePermissions(this);
                        if (!bret) {
                            return;
                        }
                        LibPDF.copyFile(src, dest);
                        imageFilePath = selectedImagePath;

                        // Sets the shared upload endpoint that UploadToServer is expected to read.
                        LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";

                        Intent intent = new Intent(this, UploadToServer.class);
                        intent.putExtra("FILE", dest.getAbsolutePath());
                        this.startActivity(intent);

                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure while copying or starting the upload ends in one general message.
            LibPDF.showOKonly("Error Message", "Unable to complete request.", this);
        }
    }
    /**
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     * @param activity
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only the write permission is checked, but a refusal asks for all six in the array. The
        // answer arrives later through the permission callback, so this method cannot wait for it
        // and returns false at once.
        if (!(permission == PackageManager.PERMISSION_GRANTED)) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            return false;
        }
        return true;
    }
}
