/*
 * Shows a server-made HTML page, or a processing URL, in a WebView and lets that page drive the
 * app through the JavaScriptInterface methods. onCreate reads INFO and MEE from the launching
 * intent or from saved state, then picks either loadDataWithBaseURL or loadUrl. Page callbacks
 * show dialogs, download or open files, or start background requests. DownloadWebpageTask sends
 * those requests, and the command number stored in cgiCmd decides how onPostExecute handles each
 * reply. LibPDF.forDetails and LibPDF.curUrl are static state shared across launches, so a page
 * can be reopened in landscape.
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
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class ShowDocActivity extends AppCompatActivity {
    /**
     * Holds either HTML markup to render or a URL to load; the two are told apart by whether the
     * text contains cmd=processExcel.
     */
    String info = "";
    String temp = "";
    /**
     * True only from onCreate until the first onResume clears it.
     */
    boolean init = false;
    /**
     * Stays true unless a non-empty MEE value arrives. When true, showReceipt opens local upload
     * files; when false, it loads the remote copy in the WebView.
     */
    boolean mee = true;
    Integer count = 1;
    /**
     * Spinner shown only while a generateExcel_File request runs; it is separate from the progress
     * dialog driven by page loading.
     */
    ProgressDialog loading = null;
    boolean generateExcelFileStarted = false;
    WebView mWebView;
    /**
     * Command number read by each DownloadWebpageTask when it is built: 55 comes from showReport
     * and 99 from generateExcel_File.
     */
    int cgiCmd;
    boolean waiting = true;
    int myShowing = 0;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        init = true;
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_show_doc);

            // A fresh launch reads the intent extras, while re-creation reads the values
            // onSaveInstanceState stored under the same keys.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if (extras == null) {
                    // A null info makes the info.contains calls below throw; the catch at the end
                    // of onCreate turns that into a toast.
                    info = null;
                } else {
                    info = extras.getString("INFO");
                    temp = extras.getString("MEE");
                }
            } else {
                info = (String) savedInstanceState.getSerializable("INFO");
                temp = (String) savedInstanceState.getSerializable("MEE");
            }

            // Example: launched with MEE "abc", mee becomes false and temp keeps "abc". Launched
            // with no MEE, temp becomes "0", mee stays true and the flagger view shows "1".
            if ((temp != null) && (!temp.isEmpty())){
                mee = false;
            }
            else {
                temp = "0";
                TextView tvFlag = findViewById(R.id.flagger);
                tvFlag.setText("1");
            }

            mWebView = findViewById(R.id.finder_webView);
            JavaScriptInterface jsInterface = new JavaScriptInterface(this);
            // Page scripts reach the inner-class methods as JSInterface.methodName(...).
            mWebView.addJavascriptInterface(jsInterface, "JSInterface");
            WebSettings webSettings = mWebView.getSettings();
            mWebView.setWebChromeClient(new WebChromeClient() {
                                             @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    super.onProgressChanged(view, newProgress);
                    // Any progress above zero asks for the dialog, but showProgressDialog only
                    // creates one when none is showing. Example: 10 shows it, 50 adds nothing, 100
                    // shows-if-needed and then hides it.
                    if (newProgress > 0) {
                        // The message names document analysis only for the processExcel URL form
                        // of info.
                        if (!info.contains("cmd=processExcel")) {
                            showProgressDialog("Wait ... In Progress.");
                        }
                        else {
                            showProgressDialog("Wait ... Document Analysis In Progress.");
                        }
                    }

                    if(newProgress >= 100) {
                        hideProgressDialog();
                    }
                }
            });

            webSettings.setJavaScriptEnabled(true);
            mWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            // A WebView keeps just one client, so this one replaces the client set above, and link
            // clicks are routed through MainActivity.followLink.
            mWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return MainActivity.followLink(view, url);
                }

                public void onPageFinished(WebView view, String url) {
                }
            });

            // Passing true also clears cached files on disk, so the page is fetched fresh.
            mWebView.clearCache(true);


            if (!info.contains("cmd=processExcel")) {
                // With an empty base URL, info is rendered as HTML markup rather than fetched.
                mWebView.loadDataWithBaseURL("", info, "text/html", "UTF-8", "");
                // A forDetails of 1 marks a details view: its HTML is kept in LibPDF.curUrl so
                // showMessage can reopen the same page, and the screen is forced to landscape.
                if (LibPDF.forDetails == 1) {
                    LibPDF.curUrl = info;
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
            else {
                mWebView.loadUrl(info);
            }

            mWebView.setVisibility(WebView.VISIBLE);
            // Reset after each use, so the landscape details mode applies to a single launch only.
            LibPDF.forDetails = 0;

            // Paired with unregisterReceiver in onDestroy.
            registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));


            // Created hidden; only generateExcel_File shows it and only the cmd 99 reply hides it.
            loading = new ProgressDialog(this);
            loading.hide();
            loading.setCancelable(true);
            loading.setMessage("In Progress... Wait.");
            loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loading.setProgress(0);
            count = 1;
        }
        catch(Exception xx) {
            Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
        }

    }

    private ProgressDialog progress;
    /**
     * Posts to the UI thread so it can be called from WebView callbacks. Any error from dismiss,
     * such as a window that is already gone, is ignored.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (((progress) != null) && (progress.isShowing())) {
                        progress.dismiss();
                    }
                } catch (final Throwable e) {

                }
            }
        });
    }

    /**
     * Checks the progress field on the UI thread, so repeated calls while a dialog is up never
     * stack a second one.
     */
    public void showProgressDialog(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progress == null || (!progress.isShowing())) {
                    progress = ProgressDialog.show(ShowDocActivity.this, "", msg);
                }
            }
        });
    }



    BroadcastReceiver onComplete=new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
        }
    };


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INFO", info);
        // Saving "" when mee is true makes the restore branch treat MEE as empty again, and saving
        // temp otherwise keeps mee false, so mee survives re-creation.
        outState.putSerializable("MEE", mee ? "" : temp);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(onComplete);
        super.onDestroy();

    }


    /**
     * Checks that the file exists and that its extension is pdf in any letter case, then offers a
     * chooser of viewer apps. A missing viewer app ends in the error dialog.
     */
    private void openPDFdocument (String fileName) {
        File out = new File(fileName);
        if (!out.exists()) {
            LibPDF.showOKonly("Error Message", "Unable to locate file.", this);
            return;
        }

        String suffix = LibPDF.fileExt(fileName);
        if (!suffix.toLowerCase().equals("pdf")) {
            LibPDF.showOKonly("Error Message", "Invalid file format - expecting PDF file", this);
            return;
        }

        Uri internal = Uri.fromFile (out);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(internal,"application/" + suffix);
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent intent2 = Intent.createChooser(target, "Open File");
        try {
            startActivity(intent2);
        } catch (Exception e) {
            LibPDF.showOKonly("Error Message", "Unable to open specified document. The required application to open it seems to be missing in your device.", this);
        }
    }

    /**
     * Every public method here is exposed to scripts in the loaded page. Most of them report
     * through LibPDF dialogs and then close this activity.
     */
    public class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity thisActivity) {
            activity = thisActivity;
        }

        @JavascriptInterface
        public void showError(String info) {
            try {
                LibPDF.showOKonly("Error Message", info, ShowDocActivity.this);
                ShowDocActivity.this.finish();
            }
            catch (Exception xx) {
                Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }

        }

        @JavascriptInterface
        public void doneExcel() {
            try {
                // Only a showYesNo result of 1 closes the activity; any other result leaves the
                // page open.
                int ans = LibPDF.showYesNo("Confirmation", "Document analysis completed sucessfully." + "\n" + "Do you want to create and save the record in this app?", ShowDocActivity.this);
                if (ans == 1) {
                    ShowDocActivity.this.finish();
                }
            }
            catch (Exception xx) {
                Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void justDone() {
            try {
                LibPDF.showOKonly("Status Message", "Request completed successfully.", ShowDocActivity.this);
                ShowDocActivity.this.finish();
            }
            catch (Exception xx) {
                Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void showReport(String info) {
            try {
                String demail = LibPDF.getEmail();
                // The page passes the package id as info, and the request also carries the current
                // user, email and asUser values from LibPDF.
                String url1 = LibPDF.serverName + "?cmd=showPackageInfo&aid=" + info + "&mee=" + LibPDF.whoami + "&email=" + demail + "&asuser=" + LibPDF.asUser;
                    // Must be set before the task is constructed, because the task copies cgiCmd
                    // in its field initializer.
                    ShowDocActivity.this.cgiCmd = 55;

                    DownloadWebpageTask task = new DownloadWebpageTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                    else
                        task.execute(url1);

            }
            catch (Exception xx) {
                Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }

        }

        @JavascriptInterface
        public void rejectAnalysis() {
            try {
                LibPDF.showOKonly("Confirmation", "If our analysis is incorrect, please, modify the document according to the specified format and try again.", ShowDocActivity.this);
                ShowDocActivity.this.finish();
            }
            catch (Exception xx) {
                Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }

        }

        @JavascriptInterface
        public void showApprovalForm(String fn) {
            Toast.makeText(ShowDocActivity.this, "Downloading... Wait.", Toast.LENGTH_LONG).show();
            String url = LibPDF.remoteFormsDir + fn;

            // The request is built first, but it is only enqueued once storage write permission is
            // confirmed.
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("SLU PDF");
            request.setTitle("Approval Form");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // Without permission the system prompt is shown and nothing is downloaded; the page
            // has to call this method again after the user grants it.
            boolean bret = verifyStoragePermissions(ShowDocActivity.this);
            if (!bret) {
                return;
            }

            // Fixed path shared with showPDFapprovalForm, which opens whatever file was last
            // downloaded here.
            String fout = Environment.getExternalStorageDirectory().getPath() + "/Documents/slu_pdf_approval_form.pdf";
            File f = new File(fout);
            // An older copy is deleted first so the download can land on the same name.
            if (f.exists()) {
                try {
                    f.delete();
                }
                catch (Exception xx) {

                }
            }
            Uri uri = Uri.fromFile(f);
            request.setDestinationUri(uri);
            DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);


        }

        @JavascriptInterface
        public void showPDFapprovalForm() {
            // Looks only at the file that showApprovalForm downloads, and never downloads it
            // itself.
            String path = Environment.getExternalStorageDirectory().getPath() + "/Documents/slu_pdf_approval_form.pdf";
            File f = new File(path);
            if (!f.exists()) {
                LibPDF.showOKonly("Error Message", "Unable to locate file.", ShowDocActivity.this);
                return;
            }

            openPDFdocument(f.getAbsolutePath());
        }


        @JavascriptInterface
        public  void showReceipt(final String info)
        {
            try {
                if (mee) {
                    // Example: info "a/../b.jpg" resolves inside the uploads directory and passes.
                    // Info "../x.jpg" resolves to a canonical path outside it and gets the "Unable
                    // to locate file" error.
                    File in = new File(LibPDF.g_directory_uploads, info);
                    String uploadsBase = new File(LibPDF.g_directory_uploads, ".").getCanonicalPath();
                    // The trailing separator stops a sibling such as "uploads2" from passing the
                    // prefix test against "uploads".
                    if (!uploadsBase.endsWith(File.separator)) {
                        uploadsBase = uploadsBase + File.separator;
                    }
                    if (!in.getCanonicalPath().startsWith(uploadsBase)) {
                        LibPDF.showOKonly("Error Message", "Unable to locate file.", ShowDocActivity.this);
                        return;
                    }
                    // When there is no local copy, the remote upload is opened in an external
                    // viewer instead.
                    if (!in.exists()) {
                        String url = LibPDF.remoteUploadsDir + info;
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ShowDocActivity.this.startActivity(browserIntent);
                        return;
                    }

                    String suffix = LibPDF.fileExt(in.getAbsolutePath());
                    // The receipt is copied to one shared display name per extension, overwriting
                    // the last one shown, and that copy is what the viewer opens.
                    String displayPath = Environment.getExternalStorageDirectory().getPath() + "/Documents/slupdf." + suffix;
                    File out = new File(displayPath);
                    if (out.exists()) {
                        out.delete();
                    }
                    LibPDF.copyFile(in, out);
                    Uri in_receipt = Uri.fromFile(out);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    String mime = "image/*";
                    intent.setDataAndType(in_receipt, mime);
                    ShowDocActivity.this.startActivity(intent);
                }
                else {
                    // the page calls in on a thread of its own; the WebView takes calls on the UI thread only
                    runOnUiThread(new Runnable() {
                        public void run() {
                            WebView wv = ShowDocActivity.this.findViewById(R.id.finder_webView);
                            // Callback keeps further link clicks inside this WebView, and built-in
                            // zoom is turned on for viewing the receipt.
                            wv.setWebViewClient(new Callback());
                            WebSettings webSettings = wv.getSettings();
                            webSettings.setBuiltInZoomControls(true);
                            wv.loadUrl(LibPDF.remoteUploadsDir + info);
                        }
                    });
                }
            }
            catch (Exception xx) {
                Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }


        @JavascriptInterface
        public void uploadSigned(String url) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            ShowDocActivity.this.startActivity(browserIntent);
        }


        @JavascriptInterface
        public void showMessage(String msg)
        {
            LibPDF.showOKonly("Status Message", msg, ShowDocActivity.this);
            // Reopens this activity with the HTML saved in LibPDF.curUrl. Setting forDetails to 1
            // makes the new instance show it in landscape and save it again.
            Intent intent = new Intent(ShowDocActivity.this, ShowDocActivity.class);
            intent.putExtra("INFO", LibPDF.curUrl);
            ShowDocActivity.this.finish();
            LibPDF.forDetails = 1;
            ShowDocActivity.this.startActivity(intent);
        }

        @JavascriptInterface
        public void generateExcel_File(String evIDs) {
            try {
                // Both an empty id list and an empty saved email stop before any request is made
                // or the spinner is shown.
                if (evIDs.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "No event selected.", ShowDocActivity.this);
                    return;
                }

                String demail = LibPDF.getEmail();
                if (demail.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", ShowDocActivity.this);
                    return;
                }

                count = 1;
                runOnUiThread(new Runnable() {
                    public void run() {
                        loading.show();
                    }
                });

                // evIDs is passed to the server as the codes parameter exactly as the page
                // supplied it.
                String url1 = LibPDF.serverName + "?cmd=generateExcelFile&dtype=0&codes=" + evIDs + "&email=" + demail;
                    ShowDocActivity.this.cgiCmd = 99;

                    DownloadWebpageTask task = new DownloadWebpageTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                    else
                        task.execute(url1);
            }
            catch (Exception xx) {
                Toast.makeText(ShowDocActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void setEmail(String em)
        {
            LibPDF.g_email = em;
            ShowDocActivity.this.finish();
        }
    } // End of JavaScriptInterface Class .......


    /**
     * Fetches one URL off the UI thread through LibPDF.downloadUrl. An IOException becomes an
     * "Error:"-prefixed string, so both failures and server errors reach onPostExecute as text.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        // the command this request was made for, as a later request may set cgiCmd before the reply
        final int cmd = ShowDocActivity.this.cgiCmd;

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Only the first URL is fetched, even if more are given.
                return LibPDF.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "Error: Unable to complete request.";
            }
        }


        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Each branch treats a reply that starts with "Error:" as a failure. Example: "Error:
            // Unable to complete request." is shown as "Unable to complete request.".
            String s = LibPDF.removeLastCharIfNewline(result);
            if (cmd == 4) {
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ShowDocActivity.this);
                } else {
                    Intent intent = new Intent(ShowDocActivity.this, EventViewUpdate.class);
                    intent.putExtra("INFO", s);
                    ShowDocActivity.this.startActivity(intent);
                }
            }
            else if (cmd == 55) {
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ShowDocActivity.this);
                } else {
                    // A successful cmd 55 reply opens a new instance of this activity in details
                    // mode on top of this one, which stays open.
                    LibPDF.forDetails = 1;
                    Intent intent = new Intent(ShowDocActivity.this, ShowDocActivity.class);
                    intent.putExtra("INFO", s);
                    ShowDocActivity.this.startActivity(intent);
                }
            }
            else if (cmd == 65) {
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ShowDocActivity.this);
                } else {
                    LibPDF.forDetails = 1;
                    Intent intent = new Intent(ShowDocActivity.this, ShowDocActivity.class);
                    intent.putExtra("INFO", s);
                    // Unlike cmd 55, this closes the current page before opening the new one.
                    ShowDocActivity.this.finish();

                    ShowDocActivity.this.startActivity(intent);
                }
            }
            else if (cmd == 99) {
                try {
                    // The spinner from generateExcel_File is hidden whatever the outcome, and
                    // errors while hiding are ignored.
                    loading.hide();
                } catch (Exception xx) {

                }
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ShowDocActivity.this);
                }
                else {
                    // A success reply is shown to the user as the text of the status message.
                    LibPDF.showOKonly("Status Message", s, ShowDocActivity.this);
                }
            }
        }
    }

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * All six permissions are requested together, although only WRITE_EXTERNAL_STORAGE is checked
     * before the request.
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
     * Checks if the app has permission to write to device storage
     *
     * If the app does not has permission then the user will be prompted to grant permissions
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
            // Returns right after asking, before the user answers, so callers treat false as "stop
            // for now".
            return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        // Clears the flag so that init is true only until the first resume after creation.
        boolean tmp = init;
        init = false;
        super.onResume();
    }

    private class Callback extends WebViewClient {

        /**
         * Returning false lets the WebView load the clicked URL itself rather than passing it to
         * another app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return(false);

        }
    }

}
