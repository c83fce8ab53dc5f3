/*
 * Hosts the registration and login pages in a WebView and links them to local files through
 * LibPDF. onCreate picks the first page: a server URL passed as the INFO extra, or else the
 * send-code page when LibPDF.hasReg() is false, the login page when wasLoggedIn() is false, or
 * HelpActivity otherwise. Pages call back through the JSInterface object, whose methods write the
 * .pwd file and email, compare a typed password with the stored one, and then start HelpActivity.
 * Link clicks go through followLink, and page-load progress drives one shared progress dialog.
 */
package net.calvovel.saintleopdf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class MainActivity extends AppCompatActivity {

    WebView mWebView;

    /**
     * The URL handed in as the INFO extra; onSaveInstanceState stores it so a recreated activity
     * reloads that page instead of re-running the start-up choice.
     */
    String info = "";
    /**
     * Shared by showProgressDialog and hideProgressDialog; it stays null until the first page load
     * reports progress.
     */
    private ProgressDialog progress;

    /* ... for registration */
    DatePickerDialog.OnDateSetListener date;
    Calendar myCalendar;
    EditText regFullName;
    EditText sluEmail;
    EditText regEmpNo;
    Spinner facultStatus;
    Spinner teachingLoc;
    EditText regPhone;
    EditText regPwd1;
    EditText regPwd2;
    Button btnClear;
    Button btnSubmit;
    int cgiCmd;

    String[] facultyArray;
    String[] locArray;

    AlertDialog vdialog;
    EditText curEdit;
    /* ... end for registration */

    TextView reSendPwd;
    EditText regCode;
    Button getRegCode;
    String reg_pwd = "";
    String sentCode = "";

    /* ... for login */
    Button loginBtn;
    EditText loginPwd;
    /* ... end for login */

    Handler listThis = null;
    Boolean list_this = false;

    AlertDialog lDialog;
    AlertDialog cDialog;
    Button compReg;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_main);

            // A fresh start reads INFO from the launching intent, and a restart after the system
            // destroyed the activity reads it from the saved bundle. With no extras info is null,
            // so the check further down falls through to the registration and login choice.
            if (savedInstanceState == null) {
                Bundle extras = getIntent().getExtras();
                if(extras == null) {
                    info= null;
                } else {
                    info= extras.getString("INFO");
                }
            } else {
                info= (String) savedInstanceState.getSerializable("INFO");
            }


            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // Activity was brought to front and not created,
                // Thus finishing this will get us to the last viewed activity
                finish();
                return;
            }

            ContextWrapper cw = new ContextWrapper(this);
            // LibPDF keeps these private app directories in static fields, and the JSInterface
            // methods build their .pwd and .myid.email paths from g_directory_files. They must be
            // set before any page can call in.
            LibPDF.g_directory_images = cw.getDir("images", Context.MODE_PRIVATE);
            LibPDF.g_directory_temp = cw.getDir("temp", Context.MODE_PRIVATE);
            LibPDF.g_directory_files = cw.getDir("files", Context.MODE_PRIVATE);
            LibPDF.g_directory_uploads = cw.getDir("uploads", Context.MODE_PRIVATE);
            LibPDF.g_directory_temp_upload = cw.getDir("temp_uploads", Context.MODE_PRIVATE);

            mWebView = findViewById(R.id.finder_webView);
            JavaScriptInterface jsInterface = new JavaScriptInterface(this);
            // Script in the loaded pages calls the @JavascriptInterface methods as
            // JSInterface.name(...); only annotated methods are reachable from script.
            mWebView.addJavascriptInterface(jsInterface, "JSInterface");
            WebSettings webSettings = mWebView.getSettings();

            mWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);

                    // Any progress above zero asks for the dialog, and showProgressDialog ignores
                    // repeats while one is showing. A load reporting 10, 50 and 100 therefore
                    // opens one dialog and closes it at 100.
                    if (progress > 0) {
                        showProgressDialog("Wait ... In Progress.");
                    }
                    if (progress >= 100) {
                        hideProgressDialog();
                    }
                }
            });

            // Without JavaScript the pages could not reach JSInterface at all.
            webSettings.setJavaScriptEnabled(true);

            mWebView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            // Returning true from followLink tells the WebView the URL has been handled, so it
            // does not also load it by itself.
            mWebView.setWebViewClient(new WebViewClient() {
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        return followLink(view, url);
                    }

                    public void onPageFinished(WebView view, String url) {
                    }
                }
            );



            // Only a URL accepted by isServerUrl is loaded directly; any other INFO value is
            // ignored and the stored registration state chooses the page.
            if (info != null && ! info.isEmpty() && isServerUrl(info)) {

                mWebView.loadUrl(info);
                mWebView.setVisibility(View.VISIBLE);
            } else {
                if (LibPDF.hasReg()) {
                    if (LibPDF.wasLoggedIn()) {
                        // already logged in: go to the help page
                        Intent intentX = new Intent(this, HelpActivity.class);
                        startActivity(intentX);
                    } else {
                        // show login page
                        mWebView.loadUrl(LibPDF.dserverName + "slupdf/login.html");
                        mWebView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // show the send code page
                    mWebView.clearCache(true);
                    mWebView.loadUrl(LibPDF.dserverName + "slupdf/sendcode.html");
                    mWebView.setVisibility(View.VISIBLE);
                }
            }

        } catch (Exception xx) {
            // Any exception during set-up is shown as a long toast rather than ending the
            // activity.
            Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
        }
    }

    static boolean isServerUrl(String url) {
        // A URL counts as the server's when it equals serverName exactly, when it is serverName
        // followed by a query such as serverName + "?cmd=genreg&email=...", or when it starts with
        // dserverName.
        return url.equals(LibPDF.serverName)
                || url.startsWith(LibPDF.serverName + "?")
                || url.startsWith(LibPDF.dserverName);
    }

    /** A link on the server opens in view; any other page in the device's browser, away from JSInterface. */
    static boolean followLink(WebView view, String url) {
        if (isServerUrl(url)) {
            view.loadUrl(url);
        } else {
            // ACTION_VIEW hands the URL to whichever app on the device handles it, so the page
            // opens outside this WebView.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
    }

    public void hideProgressDialog() {
        // Runs on the UI thread because WebChromeClient callbacks and JSInterface calls may come
        // from other threads. The Throwable catch covers progress still being null when no dialog
        // was ever shown.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                }
                catch (Throwable t) {}
            }
        });
    }

    public void showProgressDialog(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {

                // A new dialog is created only when none is showing, so repeated progress
                // callbacks never stack dialogs; the message of a dialog already showing is not
                // updated.
                if (progress == null || ! progress.isShowing()) {
                    progress = ProgressDialog.show(MainActivity.this, "", msg);
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("INFO", info);
    }

    @Override
    public void onBackPressed()
    {
        // finishAffinity closes this activity and those below it in the task with the same
        // affinity, so Back leaves the app rather than returning to an earlier page.
        this.finishAffinity();
    }

    public class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity thisActivity) {
            activity = thisActivity;
        }

        @JavascriptInterface
        public void cancelLogin() {
            try {
                // An answer of 1 leaves the page as it is; any other value closes the task's
                // activities.
                int ans = LibPDF.showYesNo("Confirmation", "Cancel login?", MainActivity.this);
                if (ans == 1) {
                    return;
                } else {
                    finishAffinity();
                }
            } catch (Exception xx) {
                Toast.makeText(MainActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void showError(String info) {
            try {
                LibPDF.showOKonly("Error Message", info, MainActivity.this);

            } catch (Exception xx) {
                Toast.makeText(MainActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void doneLogin(String info) {
            // Both slots are preset to empty strings, so if readFile leaves them untouched the
            // empty check below reports the missing information.
            String[] res = new String[2];
            try {

                File f = new File(LibPDF.g_directory_files, ".myid.email");
                res[0] = "";
                res[1] = "";
                LibPDF.readFile(f.getAbsolutePath(), res);
                if (res[0].isEmpty()) {
                    LibPDF.showOKonly("Error Message", "Unable to retrieve necessary information.", MainActivity.this);
                    return;
                }

                // The email read from the file becomes the session's email before createLoginFile
                // and HelpActivity run.
                LibPDF.rSluEmail = res[0];

                LibPDF.createLoginFile();

                Intent intentX = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intentX);

            } catch (Exception xx) {
                Toast.makeText(MainActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void sentCode(String result) {
            try {
                // The page sends "code:email"; for example "abc:def" sets sentCode to "abc" and
                // rSluEmail to "def". A string with no colon makes tt[1] throw, which the catch
                // below shows as a toast.
                String[] tt = result.split(":");
                MainActivity.this.sentCode = tt[0];
                LibPDF.rSluEmail = tt[1];

                LibPDF.showOKonly("Confirmation", "Registration code has been sent. Please, check your email messages.", MainActivity.this);

                Intent intentX = new Intent(MainActivity.this, MainActivity.class);
                // A new MainActivity receives serverName + "?cmd=genreg&email=" + email as INFO;
                // isServerUrl accepts it through the serverName + "?" rule, so onCreate loads that
                // page directly.
                intentX.putExtra("INFO", LibPDF.serverName + "?cmd=genreg&email=" + LibPDF.rSluEmail);
                startActivity(intentX);

            } catch (Exception xx) {
                Toast.makeText(MainActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void doneRegistration(String info) {
            try {

                // The registration file is written first; if it or the .pwd file cannot be
                // created, the user sees an error and nothing further is saved.
                if (! LibPDF.createRegFile()) {
                    LibPDF.showOKonly("Error Message", "Unable to complete registration.", MainActivity.this);
                    return;
                }

                File f = new File(LibPDF.g_directory_files, ".pwd");
                String p = f.getAbsolutePath();
                // The string the page passes in becomes the content of .pwd, which doLogin later
                // compares with the typed password.
                if (! LibPDF.createFile(p, info, true)) {
                    LibPDF.showOKonly("Error Message", "Unable to complete registration.", MainActivity.this);
                    return;
                }

                // save email and to file
                LibPDF.saveEmail();

                LibPDF.showOKonly("Confirmation", "Registration has been completed successfully.", MainActivity.this);

                // Finishing before restarting replaces this instance. The new MainActivity has no
                // INFO extra, so onCreate takes the registration branch and, with hasReg now
                // expected true, shows the login page.
                finish();

                Intent intentX = new Intent(MainActivity.this, MainActivity.class);
                startActivity(intentX);

            } catch (Exception xx) {
                  Toast.makeText(MainActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        // the page calls in on a thread of its own; the WebView takes calls on the UI thread only
        private void showLoginPage() {
            runOnUiThread(new Runnable() {
                public void run() {
                    mWebView.loadUrl(LibPDF.dserverName + "slupdf/login.html");
                }
            });
        }

        @JavascriptInterface
        public void doLogin(String result) {
            try {

                // Surrounding spaces are dropped before comparison, so " abc " matches a stored
                // "abc", and an all-space entry counts as missing.
                String s = result.trim();
                if (s.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "Missing password.", MainActivity.this);
                    showLoginPage();
                    return;
                }

                File f = new File(LibPDF.g_directory_files, ".pwd");

                String[] res = {"", ""};
                LibPDF.readFile(f.getAbsolutePath(), res);
                // Each failed check reloads the login page so the user can try again without the
                // flow moving on.
                if (res[0].isEmpty()) {
                    LibPDF.showOKonly("Error Message", "Unable to retrieve saved password.", MainActivity.this);
                    showLoginPage();
                    return;
                } else if (! res[0].equals(s)) {
                    LibPDF.showOKonly("Error Message", "Passwords do not match.", MainActivity.this);
                    showLoginPage();
                    return;
                }

                // The email saved by doneRegistration's saveEmail call is needed here; without it
                // login stops even when the password matches.
                String demail = LibPDF.getEmail();
                if (demail.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "Unable to retrieve necessary information.", MainActivity.this);
                    showLoginPage();
                    return;
                }

                LibPDF.rSluEmail = demail;

                LibPDF.createLoginFile();

                Intent intentX = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intentX);

            } catch (Exception e) {
                // Any unexpected failure ends with a generic message, and the login page is not
                // reloaded on this path.
                LibPDF.showOKonly("Error Message", "Unable to complete login.", MainActivity.this);
            }

        }

    }

    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {

            // params comes from the execute() call: params[0] is the url.
            try {
                // urls[0] is the only URL used. An IOException yields an empty string instead of
                // an exception, so onPostExecute always receives a non-null result.
                return LibPDF.downloadUrl(urls[0]);
            } catch (IOException e) {
                return "";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            LibPDF.removeLastCharIfNewline(result);
        }
    }
}
