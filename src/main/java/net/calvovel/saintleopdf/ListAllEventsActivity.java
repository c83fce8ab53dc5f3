/*
 * Shows an HTML listing of events, passed in as the INFO extra, in a WebView and connects the
 * page's JavaScript to native actions through a bridge object registered as JSInterface. Toolbar
 * buttons and menu items call the page's getCheckedBoxes(n). The page can then call back into the
 * bridge, which sends server requests through DownloadWebpageTask. Each task copies the shared
 * cgiCmd when it is built, and its reply handler uses that value to pick a follow-up screen or
 * dialog. Supporting documents come from a source dialog and onActivityResult: the chosen file is
 * copied under a generated name and handed to UploadToServer. A main-thread polling runnable turns
 * the bridge's showThis flag into the launch of EventViewUpdate, and onResume restarts that
 * polling.
 */
package net.calvovel.saintleopdf;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class ListAllEventsActivity extends AppCompatActivity {

    WebView mWebView;
    TextView prepareReimbursement;
    TextView doAddSuppDoc;
    RelativeLayout listHdr;
    MyTask myTask;
    /**
     * Selects how DownloadWebpageTask handles its reply: 4 reimbursement review, 5 clear waiting
     * approval, 6 to 8 reports, 9 Excel generation, 10 the getfacs listing. It must be set before
     * the task is constructed, because the task reads it only once, at construction.
     */
    int cgiCmd;

    /**
     * Spinner shown while an Excel file is generated; it is created in the menu handler, advanced
     * by MyTask and dismissed by MyTask or genExcelRunnable.
     */
    ProgressDialog loading = null;
    /**
     * Main-thread handler created in onCreate that schedules listThisRunnable; onResume and
     * onDestroy use the same instance.
     */
    Handler listThis = null;
    /**
     * Set by the bridge's showThis, which runs on the WebView's JavaScript thread, and read and
     * cleared by listThisRunnable on the main thread.
     */
    Boolean list_this = false;
    /**
     * Payload from the last showThis call; it is forwarded as INFO to EventViewUpdate both by the
     * polling runnable and by onResume when LibPDF.restart is set.
     */
    String listThisInfo = "";
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * Both permission helpers request this whole array, camera, location and contacts included,
     * even though each one checks only a single permission first. Only the request code differs.
     */
    private static String[] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS};
    /**
     * Dialog tied to WebView page-load progress, separate from the Excel spinner in loading.
     */
    private ProgressDialog progress;
    String info = "";
    /**
     * Selection string from the last doReimbursement call, kept so onResume can send the
     * reviewfile request again after a receipt is added.
     */
    String tofile = "";
    /**
     * Set when EventViewUpdate is launched; the next onResume uses it to restart the polling
     * runnable.
     */
    Boolean paused = false;
    /**
     * Event chosen through getSupDoc; it is embedded in every upload file name built in
     * onActivityResult.
     */
    String g_eventID = "";
    /**
     * Tick counter for MyTask; it is reset to 1 before each run, so a run lasts at most 15
     * one-second ticks.
     */
    Integer count = 1;
    Bitmap photo = null;
    String imageFilePath = "";
    /**
     * Name of the file being uploaded, in the form sup_<eventID>_<email without
     * @>_<timestamp>.<ext>; for the camera it is first the temporary name sup_photo.jpg.
     */
    String curPhoto = "";
    String selectedImagePath = "";
    /**
     * True from the Excel menu tap until the cmd 9 reply arrives; MyTask keeps ticking and
     * genExcelRunnable keeps the spinner up while it holds.
     */
    boolean generateExcelFileStarted = false;
    Handler genExcelHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a first start INFO comes from the launching intent (null if there are no extras);
        // after recreation it comes from the bundle written by onSaveInstanceState under the same
        // key.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {info= null;} else {info= extras.getString("INFO");}
        } else {
            info= (String) savedInstanceState.getSerializable("INFO");
        }

        setContentView(R.layout.activity_list_all_events);
        mWebView = findViewById(R.id.finder_webView);
        prepareReimbursement = findViewById(R.id.prepare_reimbursement);
        doAddSuppDoc = findViewById(R.id.add_sup_docs);
        listHdr = findViewById(R.id.list_hdr);
        // The bridge is registered before the HTML is loaded, because an injected object becomes
        // visible to page scripts only on the next page load.
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        mWebView.addJavascriptInterface(jsInterface, "JSInterface");
        WebSettings webSettings = mWebView.getSettings();
        // Any progress above zero shows the wait dialog, and reaching 100 hides it;
        // showProgressDialog reuses a dialog that is already showing, so repeated progress events
        // do not stack dialogs.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @SuppressWarnings("unused")
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if(newProgress > 0) {
                    showProgressDialog("Wait ... In Progress.");
                }
                if(newProgress >= 100){
                    hideProgressDialog();
                }
            }
        });
        webSettings.setJavaScriptEnabled(true);

        // Every link the page navigates to is passed to MainActivity.followLink, and its return
        // value decides whether the WebView still loads the URL itself.
        mWebView.setWebViewClient(new WebViewClient(){
            @SuppressWarnings("deprecation")
            @SuppressLint("NewApi")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return MainActivity.followLink(view, url);
            }
        });
        mWebView.clearCache(true);
        // The HTML string is loaded with an empty base URL, so the page has no origin for
        // resolving relative links.
        mWebView.loadDataWithBaseURL("", info, "text/html", "UTF-8", "");
        mWebView.setVisibility(View.VISIBLE);


        listThis = new Handler();
        // The first poll runs three seconds after creation; listThisRunnable then reposts itself
        // every 1.5 seconds until showThis sets the flag.
        listThis.postDelayed(listThisRunnable, 3000);


        prepareReimbursement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // evaluateJavascript exists from KitKat on; older versions run the same call as a
                // javascript: URL. The result callback is null, so any answer from the page
                // arrives through JSInterface methods instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript("getCheckedBoxes(1);",null);
                } else {
                    mWebView.loadUrl("javascript:getCheckedBoxes(1);");

                }
            }
        });


        doAddSuppDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Mode 2 asks the page for the checked boxes that are meant to get supporting
                    // documents; the same call is made from the add_support menu item.
                    mWebView.evaluateJavascript("getCheckedBoxes(2);",null);
                } else {
                    mWebView.loadUrl("javascript:getCheckedBoxes(2);");

                }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.list_all_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Each server-backed item sets cgiCmd before building its DownloadWebpageTask, since
            // the task copies cgiCmd in a field initializer.
            switch (item.getItemId()) {
                case R.id.setEmail:
                    // The getfacs reply is handled as cmd 10: it opens ShowDocActivity unless the
                    // text contains "Error:" anywhere.
                    String url1 = LibPDF.serverName + "?cmd=getfacs";
                    cgiCmd = 10;
                    DownloadWebpageTask task = new ListAllEventsActivity.DownloadWebpageTask();
                    // On Honeycomb and later the task is put on the thread pool, so it runs in
                    // parallel with other AsyncTasks instead of waiting on the default serial
                    // executor.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                    else
                        task.execute(url1);
                    return true;
                case R.id.waiting_approval:
                    // List events waiting approval by chair
                    LibPDF.g_title = "Waiting Approval by Chair.";
                    String demail = LibPDF.getEmail();
                    // An empty saved email ends the action with a dialog before any URL is built;
                    // the same guard comes before every request in this class.
                    if (demail.isEmpty()) {
                        LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                        return true;
                    }
                    // Report types 1, 2 and 3 are paired with cgiCmd 6, 7 and 8; all three are
                    // handled by one branch that opens ShowDocActivity with the reply.
                    url1 = LibPDF.serverName + "?cmd=getReport&rtype=1&email=" + demail;
                    cgiCmd = 6;
                    task = new ListAllEventsActivity.DownloadWebpageTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                    else
                        task.execute(url1);
                    return true;
                case R.id.filed_events:
                    // List events approved by chair
                    LibPDF.g_title = "Approved by Chair - Waiting Review by PDF Committee";
                    demail = LibPDF.getEmail();
                    if (demail.isEmpty()) {
                        LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                        return true;
                    }
                    url1 = LibPDF.serverName + "?cmd=getReport&rtype=2&email=" + demail;
                    cgiCmd = 7;
                    task = new ListAllEventsActivity.DownloadWebpageTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                    else
                        task.execute(url1);
                    return true;
                case R.id.completed_events:
                    // List  completed_events
                    LibPDF.g_title = "Completed Events";
                    demail = LibPDF.getEmail();
                    if (demail.isEmpty()) {
                        LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                        return true;
                    }
                    url1 = LibPDF.serverName + "?cmd=getReport&rtype=3&email=" + demail;
                    cgiCmd = 8;
                    task = new ListAllEventsActivity.DownloadWebpageTask();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                    else
                        task.execute(url1);
                    return true;

                case R.id.review_file:
                    // Same page call as the prepareReimbursement button, mode 1.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        mWebView.evaluateJavascript("getCheckedBoxes(1);", null);
                    else
                        mWebView.loadUrl("javascript:getCheckedBoxes(1);");
                    return true;


                case R.id.add_support:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript("getCheckedBoxes(2);",null);
                    } else {
                        mWebView.loadUrl("javascript:getCheckedBoxes(2);");
                    }
                    return true;
                case R.id.clear_pending_approval:
                    // Mode 3 asks the page for the events whose waiting-approval state should be
                    // cleared.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript("getCheckedBoxes(3);",null);
                    } else {
                        mWebView.loadUrl("javascript:getCheckedBoxes(3);");

                    }
                    return true;

                case R.id.generateExcelFile:
                    // The spinner is shown, MyTask is started and the flag is raised before the
                    // page is asked for mode 4. The reply to the generateExcelFile request (cmd 9)
                    // later clears the flag and cancels MyTask.
                    loading = new ProgressDialog(this);
                    loading.setCancelable(true);
                    loading.setMessage("In Progress... Wait.");
                    loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loading.setProgress(0);
                    loading.show();
                    // Resetting to 1 lets MyTask run its full 15 ticks again, publishing values 2
                    // to 16.
                    count = 1;
                    generateExcelFileStarted = true;
                    myTask = new ListAllEventsActivity.MyTask();
                    myTask.execute(0);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        mWebView.evaluateJavascript("getCheckedBoxes(4);",null);
                    } else {
                        mWebView.loadUrl("javascript:getCheckedBoxes(4);");

                    }
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }
        catch (Exception xx) {
            // Any exception thrown while handling a menu item is reported as a toast, and the item
            // is then passed to the superclass.
            Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            return super.onOptionsItemSelected(item);
        }
    }

    public void hideProgressDialog(){
        // Posted to the UI thread because progress dialogs may only be touched there. The catch
        // also covers progress still being null when a hide comes before any show.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(progress.isShowing())
                        progress.dismiss();
                } catch (Throwable ignore) {
                }

            }
        });
    }

    public void showProgressDialog(final String msg){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A new dialog is built only if none exists or the last one was dismissed; while
                // one is showing, the msg of later calls is ignored.
                if(progress == null || !progress.isShowing())
                    progress = ProgressDialog.show(ListAllEventsActivity.this, "",msg);
            }
        });
    }

    public void takePhoto() {
        try {
            // When the camera permission is missing, the helper asks for it and returns false, so
            // the capture intent is sent only when the permission was already held.
            boolean bret = verifyCameraPermissions(this);
            if (!bret) return;
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // Without an output URI the camera app returns a small bitmap in the result's "data"
            // extra, which onActivityResult reads.
            startActivityForResult(cameraIntent, LibPDF.FROM_CAMERA);
        }
        catch (Exception xx) {
            // The exception text decides the message: anything that mentions "permission" gets the
            // authorization message, and everything else gets the generic camera error.
            if (LibPDF.getExceptionString(xx).contains("permission")) {
                LibPDF.showOKonly("Error Message", "It seems that your Phone does not authorize AmakaConnect to use the Camera", this);
            } else {
                LibPDF.showOKonly("Error Message", "Unable to use the Camera", this);
            }
        }
    }

    public static boolean verifyCameraPermissions(Activity activity) {
        // Check if we have camera permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        // Only CAMERA is checked, but the whole PERMISSIONS_STORAGE array is requested under
        // REQUEST_CAMERA.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_CAMERA
            );
            return false;
        }
        return true;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null result intent skips everything, including the superclass call, so cancelled
        // pickers and results that carry no data do nothing here.
        if (data != null ) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
                if (requestCode == LibPDF.FROM_CAMERA && resultCode == RESULT_OK) {
                    // The returned bitmap is first saved as sup_photo.jpg in the temp directory;
                    // its absolute path becomes the copy source for the upload.
                    photo = (Bitmap) data.getExtras().get("data");
                    curPhoto = "sup_photo.jpg";
                    LibPDF.saveImageFile(photo, this, curPhoto, "temp");
                    File temp = new File(LibPDF.g_directory_temp, curPhoto);
                    imageFilePath = temp.getAbsolutePath();
                    // A reply of 1 from showYesNo ends the handler before any upload file is
                    // created.
                    int ans = LibPDF.showYesNo("Confirmation", "Upload image?", this);
                    if (ans == 1) return;
                    String suffix = LibPDF.fileExt(imageFilePath);
                    String demail = LibPDF.getEmail();
                    if (demail.isEmpty()) {
                        LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                        return;
                    }
                    curPhoto = "sup_" + g_eventID + "_" + demail.replace("@", "") + "_" +  LibPDF.myGetTimeStamp() + "." + suffix;
                    File f = new File(LibPDF.g_directory_temp_upload, curPhoto);
                    // deleteUploadedFiles runs before the copy, so whatever it removes cannot
                    // include the file about to be handed to UploadToServer.
                    LibPDF.deleteUploadedFiles();
                    File src = new File(imageFilePath);
                    LibPDF.copyFile(src, f);
                    // The upload endpoint is set in shared static state before UploadToServer
                    // starts; the activity itself receives only the file path, in the FILE extra.
                    LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload_support.php";
                    Intent intent = new Intent(this, UploadToServer.class);
                    intent.putExtra("FILE", f.getAbsolutePath());
                    startActivity(intent);
                }

                else if (resultCode == RESULT_OK && requestCode == LibPDF.REQUEST_PICK_FILE) {
                    // The file picker sends its choice in a "file_path" string extra; a result
                    // without that extra is ignored.
                    if (data.hasExtra("file_path")) {
                        File selectedFile = new File(data.getStringExtra("file_path"));
                        String suffix = LibPDF.fileExt(selectedFile.getAbsolutePath());
                        String demail = LibPDF.getEmail();
                        if (demail.isEmpty()) {
                            LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                            return;
                        }
                        curPhoto = "sup_" + g_eventID + "_" + demail.replace("@", "") + "_" +  LibPDF.myGetTimeStamp() + "." + suffix;
                        File f = new File(LibPDF.g_directory_temp_upload, curPhoto);
                        LibPDF.deleteUploadedFiles();
                        LibPDF.copyFile(selectedFile, f);
                        LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload_support.php";
                        Intent intent = new Intent(this, UploadToServer.class);
                        intent.putExtra("FILE", f.getAbsolutePath());
                        startActivity(intent);
                    }

                }


                else if (requestCode == LibPDF.SELECT_PICTURE) {
                    if (data != null) {
                        selectedImagePath = "";
                        Uri selectedImageUri = data.getData();
                        // The path is resolved in up to three steps: the DATA column of the
                        // returned URI, then a MediaStore lookup by document id, then decoding the
                        // image and writing it to temp2.jpg.
                        selectedImagePath = getRealPathFromURI(selectedImageUri);

                        if (selectedImagePath == null || selectedImagePath.isEmpty()) {
                            try {
                                String wholeID = DocumentsContract.getDocumentId(selectedImageUri);
                                // A document id like "image:42" yields the MediaStore _ID "42"; an
                                // id without a colon throws here, and the catch falls through to
                                // the bitmap route.
                                String id = wholeID.split(":")[1];
                                String[] column = { MediaStore.Images.Media.DATA };
                                String sel = MediaStore.Images.Media._ID + "=?";
                                Cursor cursor = getContentResolver().
                                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                column, sel, new String[]{id}, null);
                                int columnIndex = cursor.getColumnIndex(column[0]);
                                if (cursor.moveToFirst()) {
                                    selectedImagePath = cursor.getString(columnIndex);
                                }
                                cursor.close();
                            } catch (Exception e) { selectedImagePath = ""; }

                            // Last resort: the image is decoded straight from the URI and written
                            // to a local file, so the later copy always has a real path to read
                            // from.
                            if (selectedImagePath == null || selectedImagePath.isEmpty()) {
                                Bitmap bp;
                                try {
                                    bp = getBitmapFromUri(selectedImageUri);
                                } catch (Exception vv) {
                                    Toast.makeText(this, "Error-2: Unable to get image.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                File tt = new File(LibPDF.g_directory_temp, "temp2.jpg");
                                LibPDF.writeBitmapToFile(bp, tt);
                                selectedImagePath = tt.getAbsolutePath();
                            }
                        }

                        File destination = new File(LibPDF.g_directory_temp, "temp.jpg");
                        // The content type must start with "image"; a null type throws and is
                        // reported by the outer catch as a toast.
                        if (getContentResolver().getType(selectedImageUri).indexOf("image") == 0) {
                            if (destination.exists()) {
                                 destination.delete();
                            }
                            try {
                                int ans = LibPDF.showYesNo("Confirmation", "Upload image?", this);
                                if (ans == 1) return;
                                String suffix = LibPDF.fileExt(selectedImagePath);
                                String demail = LibPDF.getEmail();
                                if (demail.isEmpty()) {
                                    LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                                    return;
                                }
                                curPhoto = "sup_" + g_eventID + "_" + demail.replace("@", "") + "_" +  LibPDF.myGetTimeStamp() + "." + suffix;
                                File dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                                LibPDF.deleteUploadedFiles();
                                File src = new File(selectedImagePath);
                                photo = LibPDF.readImageFile(src);
                                // The write-permission check comes after the name is built but
                                // before the copy; when it is not granted, the handler returns and
                                // the user has to pick the image again.
                                boolean bret = verifyStoragePermissions(this);
                                if (!bret)  return;
                                LibPDF.copyFile(src, dest);
                                imageFilePath = selectedImagePath;
                                LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload_support.php";
                                Intent intent = new Intent(this, UploadToServer.class);
                                intent.putExtra("FILE", dest.getAbsolutePath());
                                startActivity(intent);

                            } catch (Exception vv) {
                                String err = LibPDF.getExceptionString(vv);
                                Toast.makeText(this, err, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            LibPDF.showOKonly("Error Message", "Invalid image type.", this);
                        }
                    }
                }

                else if (requestCode == LibPDF.VIDEO_CAPTURE && resultCode == RESULT_OK) {
                    try {
                        int permission = ContextCompat.checkSelfPermission(this,
                                Manifest.permission.READ_EXTERNAL_STORAGE);
                        // The permission request is asynchronous, so the path lookup below runs in
                        // this same call whatever the user answers.
                        if (permission != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.READ_EXTERNAL_STORAGE);

                            ActivityCompat.requestPermissions(this,
                                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 99);
                        }
                        Uri videoUri = data.getData();
                        selectedImagePath = getRealPathFromURI(videoUri);
                        // Sizes are shown in whole megabytes by integer division, so a
                        // 7,500,000-byte video reads as 7MB in the confirmation below.
                        if(LibPDF.ourGetFileSize(selectedImagePath) > LibPDF.MAX_VIDEO_SIZE) {
                            LibPDF.showOKonly("Error Message", "Error: Your image file is more than " + LibPDF.MAX_VIDEO_SIZE/1024/1024L + "MB.", this);
                            return;
                        }
                        int ans = LibPDF.showYesNo("Confirmation", "Your video is " +
                                LibPDF.ourGetFileSize(selectedImagePath)/1024/1024L
                                + "MB.\nDo you want to use it?", this);
                        if (ans == 1) return;
                        String suffix = LibPDF.fileExt(selectedImagePath);
                        String demail = LibPDF.getEmail();
                        if (demail.isEmpty()) {
                            LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                            return;
                        }
                        curPhoto = "sup_" + g_eventID + "_" + demail.replace("@", "") + "_" +  LibPDF.myGetTimeStamp() + "." + suffix;
                        File dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                        LibPDF.deleteUploadedFiles();
                        File src = new File(selectedImagePath);
                        boolean bret = verifyStoragePermissions(this);
                        if (!bret)  return;
                        LibPDF.copyFile(src, dest);
                        imageFilePath = selectedImagePath;
                        // After a successful copy, every branch hands the file to UploadToServer
                        // in the same way, using the same endpoint.
                        LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload_support.php";
                        Intent intent = new Intent(this, UploadToServer.class);
                        intent.putExtra("FILE", dest.getAbsolutePath());
                        startActivity(intent);
                    } catch (Exception xx) {
                        Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
                    }
                }
            }
            catch (Exception xx) {
                Toast.makeText(this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }
    }

    public String getRealPathFromURI(Uri contentUri) {
        // Returns null when the resolver gives no cursor, when the DATA column is absent (index
        // -1) or when the cursor is empty; callers treat both null and an empty string as not
        // found.
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index >= 0 && cursor.moveToFirst()) {
            res = cursor.getString(column_index);
        }
        // The cursor is closed on every path that obtained one, before the result is returned.
        cursor.close();
        return res;
    }

    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        // The URI is opened read-only and decoded straight from the descriptor; BitmapFactory
        // returns null for data it cannot decode, and an IOException from opening propagates to
        // the caller.
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only WRITE_EXTERNAL_STORAGE is checked, but the full PERMISSIONS_STORAGE array is
        // requested under REQUEST_EXTERNAL_STORAGE; false means the caller should stop for now.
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

    public class JavaScriptInterface {
        private Activity activity;
        public JavaScriptInterface(Activity thisActivity) { this.activity = thisActivity; }

        @JavascriptInterface
        public void showError(String info) {
            try {
                LibPDF.showOKonly("Error Message", info, ListAllEventsActivity.this);
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void showThis(String info) {
            try {
                listThisInfo = info;
                list_this = true;
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void doReimbursement(String info) {
            try {
                String demail = LibPDF.getEmail();
                if (demail.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.",
                            ListAllEventsActivity.this);
                    return;
                }
                // LibPDF.g_result is read right after getNextMeeting and sent as the nextmeeting
                // parameter.
                LibPDF.getNextMeeting();
                // The selection is kept in tofile so onResume can repeat the reviewfile request
                // after a receipt is added.
                tofile = info;
                String url1 = LibPDF.serverName + "?cmd=reviewfile&tofile=" + info + "&email=" + demail + "&nextmeeting=" + LibPDF.g_result;
                // A cmd 4 reply opens ReimbursementReportActivity with the server text, or shows
                // the error without its "Error: " prefix.
                cgiCmd = 4;
                ListAllEventsActivity.DownloadWebpageTask task = new ListAllEventsActivity.DownloadWebpageTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                else
                    task.execute(url1);
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void myRestart() {
            try {
                // The restart2 flag is set before finish(), so whatever reads it when this
                // activity closes sees it already set.
                LibPDF.restart2 = 1;
                finish();
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void myRestart(String msg) {
            try {
                // Same as the no-argument overload, but first shows the page's message as a status
                // dialog.
                LibPDF.showOKonly("Status Message", msg, ListAllEventsActivity.this);
                LibPDF.restart2 = 1;
                finish();
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void generateExcelFile(String evIDs) {
            try {
                // An empty selection stops the MyTask ticker and ends the request; the cancel is
                // wrapped in a try because myTask is null when the page calls this without the
                // Excel menu item having started one.
                if (evIDs.isEmpty()) {
                    try {
                        myTask.cancel(true);
                    } catch (Exception ignore) {
                    }
                    LibPDF.showOKonly("Error Message", "No event selected.",
                            ListAllEventsActivity.this);
                    return;
                }
                String demail = LibPDF.getEmail();
                if (demail.isEmpty()) {
                    try {
                        myTask.cancel(true);
                    } catch (Exception ignore) {
                    }
                    LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.",
                            ListAllEventsActivity.this);
                    return;
                }
                generateExcelFileStarted = true;
                // The selected event codes and the email go to the server as dtype 1; the reply is
                // handled as cmd 9.
                String url1 = LibPDF.serverName + "?cmd=generateExcelFile&dtype=1&codes=" + evIDs + "&email=" + demail;
                cgiCmd = 9;
                ListAllEventsActivity.DownloadWebpageTask task = new ListAllEventsActivity.DownloadWebpageTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                else
                    task.execute(url1);
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void clearWaitingApproval(String eventID) {
            try {
                if (eventID.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "No event selected.",
                            ListAllEventsActivity.this);
                    return;
                }
                String demail = LibPDF.getEmail();
                if (demail.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.",
                            ListAllEventsActivity.this);
                    return;
                }
                // A successful cmd 5 reply confirms the change, sets LibPDF.restart2 and finishes
                // this activity.
                String url1 = LibPDF.serverName + "?cmd=clear_waiting_approval&events=" + eventID + "&email=" + demail;
                cgiCmd = 5;
                ListAllEventsActivity.DownloadWebpageTask task = new ListAllEventsActivity.DownloadWebpageTask();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                else
                    task.execute(url1);
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void getSupDoc(String eventID) {
            try {
                if (eventID.isEmpty()) {
                    LibPDF.showOKonly("Error Message", "No event selected.",
                            ListAllEventsActivity.this);
                    return;
                }
                // The event id is stored before the source dialog opens, because the upload file
                // name is built later in onActivityResult from g_eventID.
                g_eventID = eventID;
                getSample();
            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void myShowReceipt(String info) {
            try {
                File in = new File(LibPDF.g_directory_uploads, info);
                // The "." entry is canonicalized and given a trailing separator, so the prefix
                // test cannot match a sibling directory whose name merely starts with the same
                // text.
                String uploadsBase = new File(LibPDF.g_directory_uploads, ".").getCanonicalPath();
                if (!uploadsBase.endsWith(File.separator)) {
                    uploadsBase = uploadsBase + File.separator;
                }
                // The requested name is resolved against the uploads directory and must stay
                // inside it: "a.jpg" under /d/uploads gives /d/uploads/a.jpg and passes, while
                // "../a.jpg" gives /d/a.jpg and is refused.
                if (!in.getCanonicalPath().startsWith(uploadsBase)) {
                    LibPDF.showOKonly("Error Message", "Unable to locate file.", ListAllEventsActivity.this);
                    return;
                }
                // A file that is not stored locally is opened in a browser from the remote uploads
                // URL with the same name appended.
                if (!in.exists()) {
                    // Use Browser
                    String url = LibPDF.remoteSupportUploadsDir + info;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return;
                }
                String ext = LibPDF.fileExt(in.getName());
                // The file is copied to Documents/slupdf.<ext> on external storage, and that copy
                // is used for the type tests and the viewers; a type matching none of the three
                // tests is copied but not opened.
                String displayPath = Environment.getExternalStorageDirectory().getPath() + "/Documents/slupdf." + ext;
                File out = new File(displayPath);
                if (out.exists()) { out.delete(); }
                LibPDF.copyFile(in, out);
                Uri receipt = Uri.fromFile(out);
                if (LibPDF.isImageFile(displayPath)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mime = "image/*";
                    intent.setDataAndType(receipt, mime);
                    startActivity(intent);
                }
                else if (LibPDF.isDocumentFile(displayPath)) {
                    // Documents are copied a second time by openDocument, to a temp file named
                    // after the MIME subtype.
                    openDocument(displayPath);
                }
                else if (LibPDF.isVideoFile(displayPath)) {
                    showVideoFile(displayPath);
                }

            } catch (Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }


    }

    class MyTask extends AsyncTask<Integer, Integer, String> {

        @Override
        protected void onPreExecute() {};

        @Override
        protected String doInBackground(Integer... params) {

            // Starting from count 1, the loop runs 15 times at one-second intervals unless the
            // flag is cleared. cancel(true) interrupts the sleep, which breaks the loop.
            while(generateExcelFileStarted && count <= 15) {
                count++;
                try {
                    Thread.sleep(1000);
                    publishProgress(count);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
            try {
                // The spinner is dismissed here because, when the task is cancelled, AsyncTask
                // skips onPostExecute.
                loading.dismiss();
            } catch (Exception ignore) {}
            return "";
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // show the current progress value
            loading.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Reached only when the loop ends on its own, because the flag dropped or 15 ticks
                // passed.
                loading.dismiss();
            } catch (Exception ignore) {}
        }

    }

    public Runnable listThisRunnable = new Runnable() {
        public void run() {
            try {
                // When the flag is set, it is cleared, paused is raised and polling stops without
                // reposting; onResume restarts it once EventViewUpdate returns.
                if (list_this) {
                    list_this = false;
                    paused = true;
                    Intent intent = new Intent(ListAllEventsActivity.this, EventViewUpdate.class);
                    intent.putExtra("INFO", listThisInfo);
                    startActivity(intent);
                    return;
                }
                listThis.postDelayed(this, 1500);
            } catch(Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Once posted, it keeps rescheduling itself: every second while generation is flagged it shows
     * the spinner again, otherwise every two seconds it dismisses it.
     */
    public Runnable genExcelRunnable = new Runnable() {
        public void run() {
            try {
                if (generateExcelFileStarted) {
                    loading.show();
                    genExcelHandler.postDelayed(this, 1000);
                } else {
                    try {
                        loading.dismiss();
                    } catch (Exception ignore) {}
                    genExcelHandler.postDelayed(this, 2000);
                }
            } catch(Exception xx) {
                Toast.makeText(ListAllEventsActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }

        }
    };

    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        // the command this request was made for, as a later request may set cgiCmd before the reply
        final int cmd = cgiCmd;

        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                // An IOException is turned into text beginning with "Error:", so it follows the
                // same error branch as error replies from the server.
                return LibPDF.downloadUrl(urls[0]);
            }
            catch (IOException e) {
                return "Error: Unable to complete request.";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // One trailing newline is removed first, so "Error: No events\n" becomes "Error: No
            // events" and its message is shown as "No events".
            String s = LibPDF.removeLastCharIfNewline(result);

            if (cmd == 4) {
                // For cmds 4 to 9 an error must start the reply, and every "Error: " in the text
                // is removed before it is shown.
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ListAllEventsActivity.this);
                } else {
                    Intent intent = new Intent(ListAllEventsActivity.this, ReimbursementReportActivity.class);
                    intent.putExtra("INFO", s);
                    startActivity(intent);
                }
            }

            else if  (cmd == 5) {
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ListAllEventsActivity.this);
                } else {
                    LibPDF.showOKonly("Confirmation", "Request completed successfully.", ListAllEventsActivity.this);
                    LibPDF.restart2 = 1;
                    finish();
                }
            }

            else if (cmd == 6 || cmd == 7 || cmd == 8) {
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ListAllEventsActivity.this);
                }
                else {
                    Intent intent = new Intent(ListAllEventsActivity.this, ShowDocActivity.class);
                    intent.putExtra("INFO", s);
                    startActivity(intent);
                }
            }

            else if (cmd == 9) {
                // The flag is cleared and the ticker cancelled before the result dialog, so the
                // spinner goes away whether the reply is an error or a status message.
                generateExcelFileStarted = false;
                try {
                    myTask.cancel(true);
                } catch (Exception ignore) {
                }
                if (s.indexOf("Error:") == 0) {
                    LibPDF.showOKonly("Error Message", s.replace("Error: ", ""), ListAllEventsActivity.this);
                }
                else {
                    LibPDF.showOKonly("Status Message", s, ListAllEventsActivity.this);
                }
            }

            else if (cmd == 10) {
                // Unlike the other cmds, 10 treats "Error:" anywhere in the text as failure and
                // shows the full reply unchanged.
                if (s.contains("Error:")) {
                    LibPDF.showOKonly("Error Message", s, ListAllEventsActivity.this);
                    return;
                }
                Intent intent = new Intent(ListAllEventsActivity.this, ShowDocActivity.class);
                intent.putExtra("INFO", s);
                startActivity(intent);
            }


        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The checks run in a fixed order and each of the first two returns early, so only one of
        // the restart paths runs per resume, and the portrait lock at the end is then skipped.
        if (LibPDF.restart == 1) {
            LibPDF.restart = 0;
            paused = true;
            Intent intent = new Intent(this, EventViewUpdate.class);
            intent.putExtra("INFO", listThisInfo);
            startActivity(intent);
            return;
        }
        if (LibPDF.restartAfterAddReceipt == 1) {
            LibPDF.restartAfterAddReceipt = 0;
            String demail = LibPDF.getEmail();
            if (demail.isEmpty()) {
                LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", this);
                return;
            }
            // The earlier reviewfile request is repeated with the saved tofile, this time without
            // the nextmeeting parameter.
            String url1 = LibPDF.serverName + "?cmd=reviewfile&tofile=" + tofile + "&email=" + demail;
            cgiCmd = 4;
            ListAllEventsActivity.DownloadWebpageTask task = new ListAllEventsActivity.DownloadWebpageTask();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
            else
                task.execute(url1);
            return;
        }
        // Coming back from EventViewUpdate: any flag set while away is dropped, and polling starts
        // again after two seconds.
        if (paused) {
            list_this = false;
            paused = false;
            listThis.postDelayed(listThisRunnable, 2000);
        } else if (LibPDF.finishedUpload) {
            finish();
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    private void getSample() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Item positions map to the cases below; position 4, Cancel, matches no case, so the
        // dialog just closes.
        CharSequence[] items = {"From Camera", "From Photo Gallery", "From Documents", "From Live Video", "Cancel"};
        builder.setTitle("Select Document Source:");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
            public void onClick(DialogInterface dialog, int item) {
                switch(item) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, LibPDF.SELECT_PICTURE);
                        break;
                    case 2:
                        intent = new Intent(ListAllEventsActivity.this, FilePicker.class);
                        startActivityForResult(intent, LibPDF.REQUEST_PICK_FILE);
                        break;
                    case 3:
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // The video intent is sent only if some installed activity can handle it;
                        // otherwise picking this item does nothing.
                        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(takeVideoIntent, LibPDF.VIDEO_CAPTURE);
                        }
                        break;
                }
            }
        });
        builder.create().show();
    }


    private void openDocument(String fileName) {
        String displayPath;
        File out;
        File ff = new File(fileName);
        if (!ff.exists()) {
            LibPDF.showOKonly("Error Message", "Unable to locate file.", this);
            return;
        }
        String suffix = LibPDF.fileExt(fileName);
        // The extension, lowercased, is mapped to an application/ MIME subtype: "Report.DOCX"
        // gives "vnd.openxmlformats-officedocument.wordprocessingml.document". Unknown extensions
        // are used unchanged, so "rtf" gives application/rtf.
        switch(suffix.toLowerCase()) {
            case "pdf":
                suffix = "pdf";
                break;
            case "docx":
                suffix = "vnd.openxmlformats-officedocument.wordprocessingml.document";
                break;
            case "doc":
                suffix = "msword";
                break;
            case "pptx":
                suffix = "vnd.openxmlformats-officedocument.presentationml.presentation";
                break;
            case "ppt":
                suffix = "vnd.ms-powerpoint";
                break;
            case "xlsx":
                suffix = "vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                break;
            case "xls":
                suffix = "vnd.ms-excel";
                break;
            case "odp":
                suffix = "vnd.oasis.opendocument.presentation";
                break;
            case "ods":
                suffix = "vnd.oasis.opendocument.spreadsheet";
                break;
            case "wks":
            case "wps":
                suffix = "vnd.ms-works";
                break;
            default:
                break;
        }

        try {
            boolean bret = verifyStoragePermissions(this);
            // Without write permission the method returns quietly after the request is made, and
            // no copy is written.
            if (!bret) return;
            // The copy is named after the MIME subtype, not the original extension, so a .doc file
            // becomes temp.msword.
            displayPath = Environment.getExternalStorageDirectory().getPath() + "/Documents/temp." + suffix;
            out = new File(displayPath);
            if (out.exists()) { out.delete(); }
            LibPDF.copyFile(ff, out);
        } catch (Exception xx) {
            LibPDF.showOKonly("Error Message", "Unable to copy specified document.", this);
            return;
        }

        Uri internal = Uri.fromFile(out);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(internal, "application/" + suffix);
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A chooser wraps the view intent; if no app can open the type, startActivity throws and a
        // dialog says the needed app is missing.
        Intent intent = Intent.createChooser(target, "Open File");
        try {
            startActivity(intent);
        } catch (Exception xx) {
            LibPDF.showOKonly("Error Message", "Unable to open specified document. The required application to open it seems to be missing in your device.", this);
        }
    }


    private void showVideoFile(String path) {
        try {
            File in = new File(path);
            String suffix = LibPDF.fileExt(path);
            String displayPath = Environment.getExternalStorageDirectory().getPath() + "/Documents/temp." + suffix;
            File out = new File(displayPath);
            LibPDF.copyFile(in, out);

            Uri uri = Uri.fromFile(out);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mime = "video/*";
            switch(suffix) {
                case "mp3":
                case "au":
                case "oga":
                case "ogg":
                case "wav":
                    mime = "audio/*";
                    break;
            }
            intent.setDataAndType(uri, mime);
            startActivity(intent);

        } catch (Exception xx) {
            LibPDF.showOKonly("Error Message", "Unable to open specified object. The required application to open it seems to be missing in your device.", this);
        }
    }

    // Replaces the extension of curPhoto with the given one
    void changeCurPhoto(String ext) {
        // The name is split on every dot and only the last part is replaced: "sup_E1_ab.org_T.jpg"
        // with "png" gives "sup_E1_ab.org_T.png". A name without a dot, or an empty one, becomes
        // just the extension.
        String [] tt = curPhoto.split("\\.");
        tt[tt.length - 1] = ext;
        curPhoto = tt[0];
        for (int i = 1; i < tt.length; i++)
            curPhoto = curPhoto + "." + tt[i];
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // INFO is saved under the same key onCreate reads back when savedInstanceState is
        // non-null.
        outState.putSerializable("INFO", info);
    }

    @Override
    public void onDestroy() {
        try {
            // The Excel handler cleanup sits in its own try, so an exception there cannot skip
            // removing the polling callback below.
            genExcelHandler.removeMessages(0);
            genExcelHandler.removeCallbacks(genExcelRunnable);
        } catch (Exception ignore) { }
        // Pending polls are removed so listThisRunnable cannot start EventViewUpdate after this
        // activity is destroyed.
        listThis.removeCallbacks(listThisRunnable);
        super.onDestroy();
    }
}
