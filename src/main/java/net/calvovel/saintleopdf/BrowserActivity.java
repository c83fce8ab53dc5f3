/*
 * Shows either supplied HTML or a URL in a WebView and gives the page's JavaScript a bridge object
 * named "JSInterface". Through that bridge the page can open an email chooser, place a phone call,
 * show dialogs, download a file into external storage or close the activity. onCreate reads the
 * content and URL from the launching intent's extras, or after recreation from the state written
 * by onSaveInstanceState. Page-load progress drives one shared progress dialog that is shown and
 * hidden on the UI thread. A receiver registered in onCreate and unregistered in onDestroy toasts
 * each completed download, naming the file last stored in dest by downloadFile.
 */
package net.calvovel.saintleopdf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class BrowserActivity extends AppCompatActivity
{
    /**
     * Shared by showProgressDialog and hideProgressDialog; it stays null until the first progress
     * report above zero.
     */
    private ProgressDialog progress;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * verifyStoragePermissions asks for this whole set at once, though it checks only write access
     * beforehand.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS

    };



    /**
     * HTML to render; when it is non-empty it takes precedence over url.
     */
    String info = "";
    String url = "";
    WebView mWebView;
    /**
     * File name relative to the external storage root, set before enqueueing so the completion
     * toast can show it; a later download overwrites it.
     */
    String dest = "";

    /**
     * The download id in the intent is not checked, so the toast uses whatever name dest holds
     * when any completion broadcast arrives.
     */
    BroadcastReceiver onComplete = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent)
        {
            Toast.makeText(BrowserActivity.this, "File downloaded. Located in Downloads/" + dest, Toast.LENGTH_LONG).show();
        }
    };

    public class JavaScriptInterface
    {
        private Activity activity;

        public JavaScriptInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void ourShowThis(String info){}

        @JavascriptInterface
        public void sendEmail(String info)
        {
            try {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("text/plain");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{info});
                email.putExtra(Intent.EXTRA_SUBJECT, "Car Rental");
                startActivity(Intent.createChooser(email, ""));
            }
            catch (Exception e){
                Toast.makeText(BrowserActivity.this, LibPDF.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void callPhone(String info)
        {
            try {
                TelephonyManager manager = (TelephonyManager) BrowserActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                int phoneType = manager.getPhoneType();
                // Devices without telephony get a dialog and the method stops before the
                // permission check.
                if (phoneType == TelephonyManager.PHONE_TYPE_NONE){
                    // There is no phone here
                    LibPDF.showOKonly("Error Message", "It seems that this device does not support phone calls.", BrowserActivity.this);
                    return;
                }
                // CALL_PHONE is only checked here, never requested, so without an earlier grant
                // the call is refused with a toast.
                int permission = ContextCompat.checkSelfPermission(BrowserActivity.this, Manifest.permission.CALL_PHONE);
                if (permission == PackageManager.PERMISSION_GRANTED) {
                    Intent nextActivity = new Intent(Intent.ACTION_CALL);
                    // The number is appended as given, so "5551234" becomes "tel:5551234".
                    nextActivity.setData(Uri.parse("tel:" + info));
                    startActivity(nextActivity);
                }
                else{
                    Toast.makeText(BrowserActivity.this, "Permission not granted.", Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e){
                Toast.makeText(BrowserActivity.this, LibPDF.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void nextMeeting()
        {
            try {
                LibPDF.showOKonly("Information", "Next filing date: " + LibPDF.getNextMeeting(), BrowserActivity.this);
            }
            catch (Exception e){
                Toast.makeText(BrowserActivity.this, LibPDF.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void downloadFile(String url, String origName)
        {
            try {
                // This toast appears before the permission check, so it shows even when the
                // download is abandoned below.
                Toast.makeText(BrowserActivity.this, "Downloading... Wait.", Toast.LENGTH_LONG).show();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setDescription("SLU PDF");
                // Media scanning and the completion notification are set only on Honeycomb and
                // later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                // Without write permission the request is started asynchronously and this call
                // returns without downloading, so the page must call again after the user grants
                // it.
                boolean okay = verifyStoragePermissions(BrowserActivity.this);
                if (!okay){
                    return;
                }

// origName is placed under the storage root, so "forms/a.pdf" maps to root/forms/a.pdf, while
// "../a.pdf" resolves outside the root and is rejected by the check below.
String dir = Environment.getExternalStorageDirectory().getPath() + "/" + origName;
File file = new File(dir);
if (!isInsideFolder(Environment.getExternalStorageDirectory(), file)){
    Toast.makeText(BrowserActivity.this, "Invalid file name.", Toast.LENGTH_LONG).show();
    return;
}
// dest changes only after the name has passed the folder check.
dest = origName;
// Any existing file at that path is deleted first so the download can take exactly that name.
if (file.exists()){
    try {
        file.delete();
    }
    catch (Exception e){

    }
}
Uri destination = Uri.fromFile(file);
request.setDestinationUri(destination);

                // get download service and enqueue file
                DownloadManager manager = (DownloadManager) BrowserActivity.this.getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
            }
            catch (Exception e){
                Toast.makeText(BrowserActivity.this, LibPDF.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Canonical paths resolve ".." and links before comparing. The trailing separator stops a
         * base of "/sdcard" from matching "/sdcard2/x".
         */
        private boolean isInsideFolder(File base, File file) throws IOException
        {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            return file.getCanonicalPath().startsWith(basePath);
        }

        @JavascriptInterface
        public void doneRegistration(String info)
        {
            try {
                // The dialog is requested before finish closes this activity.
                LibPDF.showOKonly("Confirmation", "Record has been created successfully.", BrowserActivity.this);
                BrowserActivity.this.finish();
            }
            catch (Exception e){
                Toast.makeText(BrowserActivity.this, LibPDF.getExceptionString(e), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void showSubmissionDoc(String url)
        {
            // Hands url to whichever app handles ACTION_VIEW, so this WebView stays on the current
            // page.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);

        // A null bundle means a fresh launch, so values come from the intent. Without extras, info
        // becomes null and url keeps its empty default.
        if (savedInstanceState == null){
            Bundle extras = getIntent().getExtras();
            if(extras == null){
                info= null;
            }
            else{
                info = extras.getString("INFO");
                url = extras.getString("URL");
            }
        }
        else{
            // On recreation, the values saved by onSaveInstanceState are restored.
            info= (String) savedInstanceState.getSerializable("INFO");
            url = (String) savedInstanceState.getSerializable("URL");
        }

        mWebView = findViewById(R.id.finder_webView);
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        // The bridge is added before any page loads, so scripts on the first page can already
        // reach JSInterface.
        mWebView.addJavascriptInterface(jsInterface,"JSInterface");
        mWebView.getSettings().setJavaScriptEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // Each report above zero asks for the dialog, and showProgressDialog ignores
                // requests while one is visible. A value of 100 then hides it.
                if(newProgress>0) {
                    showProgressDialog("Wait ... In Progress.");
                }
                if(newProgress>=100){
                    hideProgressDialog();
                }
            }
        });

        mWebView.setWebViewClient(new WebViewClient()
        {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, final String url)
            {
                // MainActivity.followLink decides each navigation. Returning true stops the
                // WebView from loading the link itself.
                return MainActivity.followLink(view, url);
            }

        });

        // Passing true also clears cached files on disk, not only in memory.
        mWebView.clearCache(true);

        if (info != null && !info.isEmpty()) {
            //the html web content is embedded already then just load it

            mWebView.loadDataWithBaseURL("", info, "text/html", "UTF-8", "");

            // Content containing "Unpaid/Under" switches the screen to landscape.
            if(info.contains("Unpaid/Under")){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        else {
            //open the given url internally in this app
            mWebView.loadUrl(url);
        }

        mWebView.setVisibility(View.VISIBLE);


        // Registered here and removed in onDestroy, so it lives exactly as long as the activity.
        registerReceiver(onComplete,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }


    public void hideProgressDialog()
    {
        // Runs on the UI thread, where dialogs must be touched. The catch also absorbs the case
        // where progress is still null because no dialog was ever shown.
        this.runOnUiThread(new Runnable()
        {
            public void run() {
                try {
                    if(progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                catch (Throwable e){
                }

            }
        });


    }

    public void showProgressDialog(final String message)
    {
        this.runOnUiThread(new Runnable()
        {
            public void run() {

                // A new dialog is created only when none exists or the last one is no longer
                // visible, which keeps repeated progress reports from stacking dialogs.
                if (progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(BrowserActivity.this, "", message);
                }
            }
        });


    }

    /**
     * Returns true only when write access is already granted; otherwise it asks for every
     * permission in PERMISSIONS_STORAGE and returns false at once.
     */
    public static boolean verifyStoragePermissions(Activity activity)
    {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving both strings lets onCreate rebuild the same page after rotation or process
        // recreation.
        outState.putSerializable("INFO", info);
        outState.putSerializable("URL", url);
    }

    public void onDestroy(){
        // Pairs with the registerReceiver call in onCreate and runs before super.onDestroy.
        unregisterReceiver(onComplete);
        super.onDestroy();
    }

}
