/*
 * Hosts a WebView that renders the HTML passed in the INFO extra and exposes a JavaScript bridge
 * through which the page uploads receipts and benefit documents, views stored receipts, fills an
 * approval template or closes the screen. Uploads pick a file, gallery image or camera photo, copy
 * it into the upload directory under a name built from a page-supplied id, and hand it to
 * UploadToServer; onResume then finishes this screen once LibPDF.uploadResult reports success. At
 * creation a delayed task downloads the approval template into app_doc.html and LibPDF.g_app_doc,
 * and showApprovalDoc later fills its placeholders. The filled text reaches BrowserActivity only
 * through the list_this flag, which a Handler-posted runnable polls on the main thread.
 */
package net.calvovel.saintleopdf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

public class ReimbursementReportActivity extends AppCompatActivity {
    WebView mWebView;
    /**
     * HTML shown in the WebView; set from the INFO extra or restored state, saved again in
     * onSaveInstanceState, and passed unchanged when myRestart2 relaunches the screen.
     */
    String info = "";
    String g_fname = "";
    String g_addr = "";
    /**
     * Target file name for the next upload, set to "<id>.jpg" by the bridge methods and given the
     * picked file's extension by changeCurPhoto before the copy.
     */
    String curPhoto = "";
    /**
     * Tells DownloadWebpageTask which request it served; only the value 3 (approval template)
     * makes onPostExecute store the result.
     */
    int cgiCmd;
    /**
     * Set when a benefit document is requested so that the first onResume after the picker returns
     * clears it instead of checking the upload result.
     */
    boolean didBenefits = false;
    /**
     * Approval text after placeholder replacement; read by listThisRunnable when it opens
     * BrowserActivity.
     */
    String finfo = "";
    Handler listThis = null;
    /**
     * Hand-off flag between showApprovalDoc, which sets it once finfo is ready, and
     * listThisRunnable, which clears it and opens the browser screen.
     */
    Boolean list_this = false;
    private ProgressDialog progress;
    String selectedImagePath;
    Bitmap photo;
    String imageFilePath;
    //-----------------------------------------------------------
    private DownloadManager mgr = null;
    private long lastDownload = -1L;
    //-----------------------------------------------------------
    int flagger;

    /**
     * Polls list_this every 1500 ms on the main thread; once the flag is seen it launches
     * BrowserActivity with finfo and stops reposting itself, so polling only resumes when onResume
     * posts it again.
     */
    public Runnable listThisRunnable = new Runnable() {
        public void run() {
            try {
                // The flag is cleared before starting the activity so a later run cannot open the
                // same text a second time.
                if (list_this) {
                    list_this = false;
                    Intent intent = new Intent(ReimbursementReportActivity.this, BrowserActivity.class);
                    intent.putExtra("INFO", finfo);
                    startActivity(intent);
                } else {
                    listThis.postDelayed(this, 1500);
                }
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reimbursement_report);

        // A fresh launch reads INFO from the intent extras (null when there are none); a recreated
        // activity takes the copy written by onSaveInstanceState instead.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                info = null;
            } else {
                info = extras.getString("INFO");
            }
        } else {
            info = (String) savedInstanceState.getSerializable("INFO");
        }

        mWebView = findViewById(R.id.finder_webView);
        JavaScriptInterface jsInterface = new JavaScriptInterface(this);
        // The page reaches the bridge methods below as JSInterface.<method>(...), so renaming this
        // handle or the methods breaks the HTML that calls them.
        mWebView.addJavascriptInterface(jsInterface, "JSInterface");
        WebSettings webSettings = mWebView.getSettings();
        // Any progress above 0 shows the dialog if it is not already up, and 100 hides it;
        // showProgressDialog checks isShowing, so repeated callbacks during one load open only one
        // dialog.
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress > 0) {
                    showProgressDialog("Wait ... In Progress.");
                }
                if (newProgress >= 100) {
                    hideProgressDialog();
                }
            }
        });
        webSettings.setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Link handling is delegated to MainActivity.followLink, whose boolean decides
                // whether the WebView itself loads the URL.
                return MainActivity.followLink(view, url);
            }
        });
        mWebView.clearCache(true);
        // The HTML string is loaded directly with an empty base URL, so no network page is fetched
        // for the main content.
        mWebView.loadDataWithBaseURL("", info, "text/html", "UTF-8", "");
        mWebView.setVisibility(View.VISIBLE);

        //get app_doc.html
        File ff = new File(LibPDF.g_directory_temp, "app_doc.html");
        try {
            // The cached template is removed first, so the exists check below normally passes and
            // a fresh template is fetched every time the screen is created.
            ff.delete();
        } catch (Exception yy) {
        }
        if (!ff.exists()) {
            Handler templateHandler = new Handler();
            // The fetch is delayed by 3000 ms; until onPostExecute writes app_doc.html,
            // showApprovalDoc reports the file as missing.
            templateHandler.postDelayed(new Runnable() {
                public void run() {
                    try {
                        String url = "cmd=getApprovTemplate";
                        String url1 = LibPDF.serverName + "?" + url;
                        cgiCmd = 3;
                        DownloadWebpageTask task1 = new DownloadWebpageTask();
                        // On API 11 and later the task runs on the shared thread pool rather than
                        // the serial default executor, so it is not queued behind other
                        // AsyncTasks.
                        if (Build.VERSION.SDK_INT >= 11) {
                            task1.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url1);
                        } else {
                            task1.execute(url1);
                        }
                    } catch (Exception ww) {
                    }
                }
            }, 3000);
        }
        listThis = new Handler();
        // Starts the list_this polling loop; onResume reposts it and onDestroy removes it.
        listThis.postDelayed(listThisRunnable, 3000);
    }

    /**
     * Dismissal is marshalled onto the UI thread because WebChromeClient callbacks may arrive
     * elsewhere; the Throwable catch also absorbs the NullPointerException raised when progress
     * was never created.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Throwable zz) {
                }
            }
        });
    }

    /**
     * Creates a new dialog only when none exists or the previous one was dismissed, keeping at
     * most one progress dialog on screen.
     */
    public void showProgressDialog(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(ReimbursementReportActivity.this, "", msg);
                }
            }
        });
    }

    // Storage Permissions variables
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * Both verify methods request this whole list at once, so a single prompt covers storage,
     * camera, location and contacts.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS
    };

    //permission method.
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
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

    /**
     * Copies a local document to Documents/temp.<subtype> on external storage and opens it through
     * a chooser, using "application/" plus a MIME subtype mapped from the file extension.
     */
    private void openDocument(String fileName) {
        String suffix = "";
        File ff = new File(fileName);
        if (!ff.exists()) {
            LibPDF.showOKonly("Error Message", "Unable to locate file.", this);
            return;
        }
        String ext = LibPDF.fileExt(fileName);
        // Known office and PDF extensions map to their MIME subtype, for example "docx" gives
        // "application/vnd.openxmlformats-officedocument.wordprocessingml.document"; any other
        // extension is used as is, so "rtf" gives "application/rtf".
        switch (ext.toLowerCase()) {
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
                suffix = ext;
                break;
        }
        File out = null;
        try {
            boolean bret = verifyStoragePermissions(ReimbursementReportActivity.this);
            if (!bret)
                return;
            // The copy's name uses the subtype, not the original extension, so a .docx lands at
            // Documents/temp.vnd.openxmlformats-officedocument.wordprocessingml.document and each
            // open replaces the previous copy of the same type.
            String fout = Environment.getExternalStorageDirectory().getPath() + "/Documents/temp." + suffix;
            out = new File(fout);
            if (out.exists()) {
                out.delete();
            }
            LibPDF.copyFile(ff, out);
        } catch (Exception vv) {
            LibPDF.showOKonly("Error Message", "Unable to copy specified document.", this);
            return;
        }

        Uri internal = Uri.fromFile(out);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(internal, "application/" + suffix);
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A chooser lets the user pick the viewer; when no app handles the type, startActivity
        // throws and the error dialog explains it.
        Intent intent2 = Intent.createChooser(target, "Open File");
        try {
            startActivity(intent2);
        } catch (Exception xx) {
            LibPDF.showOKonly("Error Message", "Unable to open specified document. The required application to open it seems to be missing in your device.", ReimbursementReportActivity.this);
            return;
        }
    }

    /**
     * Resolves both the uploads directory and the candidate to canonical paths, so "." and ".."
     * segments and links are settled before comparing; a name like "../x" resolves outside and is
     * rejected.
     */
    private boolean isInUploadsDir(File f) throws IOException {
        String base = new File(LibPDF.g_directory_uploads, ".").getCanonicalPath();
        String path = f.getCanonicalPath();
        // The trailing separator keeps a sibling such as "uploads2/x" from matching base
        // "uploads", and makes the directory itself (empty name) fail the test.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

    /**
     * Copies the file to Documents/temp.<ext> and opens it with a generic video or audio type
     * chosen from its extension.
     */
    private void showVideoFile(String path) {
        try {
            File out = null;
            File in = new File(path);
            String ext = LibPDF.fileExt(path);
            String fout = Environment.getExternalStorageDirectory().getPath() + "/Documents/temp." + ext;
            out = new File(fout);
            LibPDF.copyFile(in, out);

            Uri uri = Uri.fromFile(out);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mtype = "video/*";
            switch (ext) {
                case "mp3":
                case "au":
                case "oga":
                case "ogg":
                case "wav":
                    mtype = "audio/*";
                    break;
                default:
                    break;
            }
            intent.setDataAndType(uri, mtype);
            startActivity(intent);
            return;
        } catch (Exception www) {
            LibPDF.showOKonly("Error Message", "Unable to open specified object. The required application to open it seems to be missing in your device.", ReimbursementReportActivity.this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the page HTML so a recreated activity renders the same content without the
        // original intent.
        outState.putSerializable("INFO", info);
    }

    @Override
    public void onDestroy() {
        try {
            // Removing the pending runnable keeps it from firing after destruction and launching
            // BrowserActivity from a dead activity; the catch absorbs failures if the handler is
            // unusable.
            listThis.removeMessages(0);
            listThis.removeCallbacks(listThisRunnable);
            listThis.removeCallbacksAndMessages(listThisRunnable);
        } catch (Exception ww) {
        }
        // Reset so that a later instance does not read a stale success and finish itself in
        // onResume.
        LibPDF.uploadResult = 0;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every handled request here needs the returned intent, so a null result (typically a
        // cancelled picker or camera) is ignored before any branch runs.
        if (data == null)
            return;
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // File-picker result: the chosen path goes through the same confirm, rename, copy and
            // launch sequence as the gallery branch.
            if (resultCode == Activity.RESULT_OK && requestCode == LibPDF.REQUEST_PICK_FILE) {
                if (data.hasExtra("file_path")) {
                    File selectedFile = new File(data.getStringExtra("file_path"));
                    //get selected image path
                    selectedImagePath = selectedFile.getAbsolutePath();
                    //ask for confirmation to upload
                    int ans = LibPDF.showYesNo("Confirmation", "Upload Document?", this);
                    // showYesNo returning 1 means the user declined, and nothing is copied or
                    // uploaded.
                    if (ans == 1) {
                        return;
                    }
                    //replace file ext in curPhoto with ext of selectedImagePath
                    String suffix = LibPDF.fileExt(selectedImagePath);
                    changeCurPhoto(suffix);

                    //save image to target file
                    File dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                    // Called before the new copy is written, so the upload starts from only the
                    // file prepared here.
                    LibPDF.deleteUploadedFiles();
                    File src = new File(selectedImagePath);
                    boolean bret = verifyStoragePermissions(this);
                    if (!bret)
                        return;
                    LibPDF.copyFile(src, dest);
                    imageFilePath = selectedImagePath;
                    // restartAfterAddReceipt=1 together with uploadResult=1 set by the upload
                    // screen makes onResume finish this activity after the upload succeeds.
                    LibPDF.restartAfterAddReceipt = 1;
                    LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                    Intent intent = new Intent(this, UploadToServer.class);
                    intent.putExtra("FILE", dest.getAbsolutePath());
                    startActivity(intent);
                }
            } else if (requestCode == LibPDF.FROM_CAMERA && resultCode == Activity.RESULT_OK) {
                // The camera intent was started without an output URI, so only the thumbnail
                // bitmap in the "data" extra is available and is saved as a JPEG under curPhoto.
                photo = (Bitmap) data.getExtras().get("data");
                changeCurPhoto("jpg");
                LibPDF.saveImageFile(photo, ReimbursementReportActivity.this, curPhoto, "temp");
                File temp = new File(LibPDF.g_directory_temp, curPhoto);
                imageFilePath = temp.getAbsolutePath();
                int ans = LibPDF.showYesNo("Confirmation", "Upload image?", this);
                if (ans == 1) {
                    return;
                }
                File f = new File(LibPDF.g_directory_temp_upload, curPhoto);
                LibPDF.deleteUploadedFiles();
                File src = new File(imageFilePath);
                LibPDF.copyFile(src, f);
                LibPDF.restartAfterAddReceipt = 1;
                LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                Intent intent = new Intent(this, UploadToServer.class);
                intent.putExtra("FILE", f.getAbsolutePath());
                startActivity(intent);
            } else if (requestCode == LibPDF.SELECT_PICTURE) {
                if (data != null) {
                    File dest;
                    selectedImagePath = "";
                    Uri selectedImageUri = data.getData();
                    // The file path is resolved in up to three steps: the MediaStore DATA column
                    // of the returned URI, then a lookup by document id, then decoding the image
                    // into temp2.jpg.
                    selectedImagePath = getRealPathFromURI(selectedImageUri);
                    boolean bret;
                    if (selectedImagePath == null || selectedImagePath.isEmpty()) {
                        try {
                            // Known locations
                            String wholeID = DocumentsContract.getDocumentId(selectedImageUri);
                            // A document id such as "image:42" is split at the colon and the part
                            // after it ("42") is matched against the media _ID column; an id
                            // without a colon throws and the catch leaves the path empty.
                            String id = wholeID.split(":")[1];
                            String[] column = {MediaStore.Images.Media.DATA};
                            // where id is equal to
                            String sel = MediaStore.Images.Media._ID + "=?";
                            Cursor cursor = getContentResolver().
                                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            column, sel, new String[]{id}, null);

                            String filePath = "";
                            int columnIndex = cursor.getColumnIndex(column[0]);
                            if (cursor.moveToFirst()) {
                                filePath = cursor.getString(columnIndex);
                            }
                            selectedImagePath = filePath;
                            cursor.close();
                        } catch (Exception ww) {
                            selectedImagePath = "";
                        }
                        // When no file path can be found, the image is decoded from a read-only
                        // file descriptor and written to temp2.jpg so the copy below has a real
                        // file to read.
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
                    dest = new File(LibPDF.g_directory_temp, "temp.jpg");
                    String type = getContentResolver().getType(selectedImageUri);
                    // Only types beginning with "image" pass, so "image/png" is accepted and
                    // "video/mp4" shows the invalid-type message; a null type throws and ends in
                    // the outer catch.
                    if (type.indexOf("image") == 0) {
                        if (dest.exists()) {
                            dest.delete();
                        }

                        try {
                            //ask for confirmation to upload
                            int ans = LibPDF.showYesNo("Confirmation", "Upload image?", this);
                            if (ans == 1) {
                                return;
                            }
                            //replace file ext in curPhoto with ext of selectedImagePath
                            String suffix = LibPDF.fileExt(selectedImagePath);
                            // Swaps the ".jpg" placeholder for the real extension, so a page id
                            // "R7" with a picked "scan.png" uploads as "R7.png".
                            changeCurPhoto(suffix);

                            //save image to target file
                            dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                            LibPDF.deleteUploadedFiles();
                            File src = new File(selectedImagePath);
                            bret = verifyStoragePermissions(this);
                            if (!bret)
                                return;
                            LibPDF.copyFile(src, dest);
                            imageFilePath = selectedImagePath;
                            LibPDF.restartAfterAddReceipt = 1;
                            LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                            Intent intent = new Intent(this, UploadToServer.class);
                            intent.putExtra("FILE", dest.getAbsolutePath());
                            startActivity(intent);
                        } catch (Exception vv) {
                            String ff = LibPDF.getExceptionString(vv);
                            Toast.makeText(this, ff, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        LibPDF.showOKonly("Error Message", "Invalid image type.", this);
                    }
                }
            } else if (resultCode == Activity.RESULT_OK && requestCode == LibPDF.REQUEST_PICK_FILE && data.hasExtra("file_path")) {
                File selectedFile = new File(data.getStringExtra("file_path"));
                selectedImagePath = selectedFile.getAbsolutePath();
                //ask for confirmation to upload
                String fname = LibPDF.getFilenameFromPath(selectedImagePath);
                int ans = LibPDF.showYesNo("Confirmation", "Upload \"" + fname + "\"?", this);
                if (ans == 1) {
                    return;
                }
                //replace file ext in curPhoto with ext of selectedImagePath
                String suffix = LibPDF.fileExt(selectedImagePath);
                changeCurPhoto(suffix);

                //save image to target file
                File dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                LibPDF.deleteUploadedFiles();
                File src = new File(selectedImagePath);
                boolean bret = verifyStoragePermissions(this);
                if (!bret)
                    return;
                LibPDF.copyFile(src, dest);
                imageFilePath = selectedImagePath;
                LibPDF.restartAfterAddReceipt = 1;
                LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                Intent intent = new Intent(this, UploadToServer.class);
                intent.putExtra("FILE", dest.getAbsolutePath());
                startActivity(intent);
            }
        } catch (Exception x) {
            String ff = LibPDF.getExceptionString(x);
            Toast.makeText(this, ff, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the text after the last dot of curPhoto with ext and rejoins the parts, so "R7.jpg"
     * with "pdf" becomes "R7.pdf". A name with no dot is replaced entirely ("R7" gives "pdf"), and
     * consecutive dots that split into empty parts are kept.
     */
    void changeCurPhoto(String ext) {
        String[] tt = curPhoto.split("\\.");
        tt[tt.length - 1] = ext;
        curPhoto = tt[0];
        for (int i = 1; i < tt.length; i++) {
            curPhoto = curPhoto + "." + tt[i];
        }
    }

    /**
     * Shows the source menu for addReceipt: camera, gallery, the in-app FilePicker or video
     * capture; index 4 ("Cancel") falls into the default case and only closes the dialog.
     */
    private void getSample() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ReimbursementReportActivity.this);
        builder.setTitle("Select Document Source:");
        CharSequence charSequence[] = new CharSequence[]{"From Camera", "From Photo Gallery", "From Documents", "From Live Video", "Cancel"};
        builder.setItems(charSequence, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        takePhoto();
                        break;
                    case 1:
                        flagger = 0;
                        Intent img_intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(img_intent, LibPDF.SELECT_PICTURE);
                        break;
                    case 2:
                        Intent intent = new Intent(ReimbursementReportActivity.this, FilePicker.class);
                        startActivityForResult(intent, LibPDF.REQUEST_PICK_FILE);
                        break;
                    case 3:
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // Video capture is started only when some app can handle the intent,
                        // otherwise the choice does nothing.
                        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
                            startActivityForResult(takeVideoIntent, LibPDF.VIDEO_CAPTURE);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        AlertDialog dd = builder.create();
        dd.show();
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Returning to this screen cancels any pending hand-off and restarts the polling loop;
            // all three removals make sure only one copy of the runnable is queued.
            list_this = false;
            listThis.removeMessages(0);
            listThis.removeCallbacks(listThisRunnable);
            listThis.removeCallbacksAndMessages(listThisRunnable);
            listThis.postDelayed(listThisRunnable, 2000);
            // After a benefit-document request the first resume only consumes didBenefits, and the
            // upload result is checked on a later resume once the upload screen returns.
            if (didBenefits) {
                didBenefits = false;
            } else if (LibPDF.restartAfterAddReceipt == 1 && LibPDF.uploadResult == 1) {
                ReimbursementReportActivity.this.finish();
            }
        } catch (Exception xx) {
            String ll = LibPDF.getExceptionString(xx);
            Toast.makeText(ReimbursementReportActivity.this, ll, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checks only CAMERA, but when it is missing the whole PERMISSIONS_STORAGE list is requested
     * under REQUEST_CAMERA; false tells takePhoto to stop, and the user must tap again after
     * granting.
     */
    public static boolean verifyCameraPermissions(Activity activity) {
        // Check if we have camera permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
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

    public void takePhoto() {
        try {
            boolean bret = verifyCameraPermissions(this);
            if (!bret)
                return;
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, LibPDF.FROM_CAMERA);
        } catch (Exception mm) {
            // The message is chosen by searching the exception text for "permission", so only
            // failures whose text contains that word get the permission wording.
            if (LibPDF.getExceptionString(mm).contains("permission"))
                LibPDF.showOKonly("Error Message", "It seems that your Phone does not authorize AmakaConnect to use the Camera", this);
            else
                LibPDF.showOKonly("Error Message", "Unable to use the Camera", this);
        }
    }

    /**
     * Queries the URI for the MediaStore DATA column and returns null when the provider gives no
     * cursor, lacks the column or has no rows; the caller treats null and empty alike.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor == null) {
            return null;
        }
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if (column_index >= 0 && cursor.moveToFirst()) {
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    /**
     * Decodes the whole image from a read-only descriptor; BitmapFactory returns null when the
     * data cannot be decoded, and the descriptor is closed only when decoding returns normally.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Fetches one URL off the UI thread and, for the template request, stores the body both on
     * disk and in LibPDF.g_app_doc.
     */
    private class DownloadWebpageTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
            // params comes from the execute() call: params[0] is the url.
            try {
                return LibPDF.downloadUrl(urls[0]);
            } catch (IOException e) {
                // An IOException becomes an empty string, which fails the length test in
                // onPostExecute, so a failed download stores nothing.
                return "";
            }
        }

        // onPostExecute stores the downloaded approval template.
        @Override
        protected void onPostExecute(String result) {
            String appDoc = LibPDF.removeLastCharIfNewline(result);
            // Bodies of 10 characters or fewer are treated as no template, which keeps empty or
            // trivial server replies from replacing it.
            if ((cgiCmd == 3) && appDoc.length() > 10) {
                try {
                    File ff = new File(LibPDF.g_directory_temp, "app_doc.html");
                    LibPDF.createFile(ff.getAbsolutePath(), appDoc, true);
                    LibPDF.g_app_doc = appDoc;
                } catch (Exception zz) {
                    LibPDF.showOKonly("Error Message", "Unable to complete request.", ReimbursementReportActivity.this);
                }
            }
        }
    }

    /* An instance of this class will be registered as a JavaScript interface */
    public class JavaScriptInterface {

        private Activity activity;

        /**
         * Instantiate the interface and set the context
         */
        public JavaScriptInterface(Activity thisActivity) {
            this.activity = thisActivity;
        }

        @JavascriptInterface
        public void showApprovalDoc(String dinfo, String addr) {
            try {
                // The request is refused with a message naming the current account when
                // LibPDF.isMe() reports false.
                if (!LibPDF.isMe()) {
                    LibPDF.showOKonly("Error Message", "Request not supported for current user: " + LibPDF.getEmail(), ReimbursementReportActivity.this);
                    return;
                }
                File ff = new File(LibPDF.g_directory_temp, "app_doc.html");
                if (ff.exists()) {
                    String buf[] = new String[2];
                    buf[0] = "";
                    LibPDF.readFile(ff.getAbsolutePath(), buf);
                    // The file is read but its content is then replaced by LibPDF.g_app_doc, so
                    // the text used is the one stored by onPostExecute; the file only has to
                    // exist.
                    buf[0] = LibPDF.g_app_doc;
                    if (!buf[0].isEmpty()) {
                        finfo = buf[0];
                        finfo = finfo.replace("ADDRESS", addr);
                        // dinfo holds "^"-separated KEY:VALUE pairs; for
                        // "NAME:Ann^MODE:Attendance" every NAME in the template becomes "Ann",
                        // ATTENDANCE becomes "__X__" and the other five mode markers become
                        // "_____".
                        String tt[] = dinfo.split("\\^");
                        for (int i = 0; i < tt.length; i++) {
                            // Only the first two colon-separated parts are used, so "TIME:10:30"
                            // inserts "10", and a pair without a colon throws and ends in the
                            // catch with a toast.
                            String yy[] = tt[i].split(":");
                            if (!yy[0].equals("MODE")) {
                                finfo = finfo.replace(yy[0], yy[1]);
                            } else {
                                // Each MODE word is matched as a substring of the value, so one
                                // value such as "Attendance, Research" can tick several boxes at
                                // once.
                                if (yy[1].contains("Participation")) {
                                    finfo = finfo.replace("PARTICIPATION", "__X__");
                                } else {
                                    finfo = finfo.replace("PARTICIPATION", "_____");
                                }
                                if (yy[1].contains("Attendance")) {
                                    finfo = finfo.replace("ATTENDANCE", "__X__");
                                } else {
                                    finfo = finfo.replace("ATTENDANCE", "_____");
                                }
                                if (yy[1].contains("Certification")) {
                                    finfo = finfo.replace("CERTIFICATION", "__X__");
                                } else {
                                    finfo = finfo.replace("CERTIFICATION", "_____");
                                }
                                if (yy[1].contains("Membership")) {
                                    finfo = finfo.replace("MEMBERSHIP", "__X__");
                                } else {
                                    finfo = finfo.replace("MEMBERSHIP", "_____");
                                }
                                if (yy[1].contains("Professional")) {
                                    finfo = finfo.replace("PROFESSIONAL", "__X__");
                                } else {
                                    finfo = finfo.replace("PROFESSIONAL", "_____");
                                }
                                if (yy[1].contains("Research")) {
                                    finfo = finfo.replace("RESEARCH", "__X__");
                                } else {
                                    finfo = finfo.replace("RESEARCH", "_____");
                                }
                            }
                        }
                        // Only the part before the first whitespace of the current date-time
                        // string replaces DATE.
                        String dateTime[] = LibPDF.myGetCurrentDateTime().split("\\s+");
                        finfo = finfo.replace("DATE", dateTime[0]);
                        //show the file
                        list_this = true;
                    } else {
                        LibPDF.showOKonly("Error Message", "File is empty.", ReimbursementReportActivity.this);
                    }
                } else {
                    LibPDF.showOKonly("Error Message", "Missing importatnt file.", ReimbursementReportActivity.this);
                }
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void myRestart(String err) {
            try {
                LibPDF.showOKonly("Error Message", err, ReimbursementReportActivity.this);
                // Shows the message and closes this screen without starting another.
                ReimbursementReportActivity.this.finish();
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void justRestart(String info) {
            try {
                LibPDF.showOKonly("Status Message", info, ReimbursementReportActivity.this);
                ReimbursementReportActivity.this.finish();
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void myRestart2(String err) {
            try {
                LibPDF.showOKonly("Error Message", err, ReimbursementReportActivity.this);
                // Relaunches this screen with the same HTML; finish is called first, and the new
                // instance starts from the intent extra, not saved state.
                Intent intent = new Intent(ReimbursementReportActivity.this, ReimbursementReportActivity.class);
                intent.putExtra("INFO", info);
                ReimbursementReportActivity.this.finish();
                startActivity(intent);
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void ourShowThis(String info) {
            try {
                LibPDF.showOKonly("Debug", info, ReimbursementReportActivity.this);
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void showReceipt(String info) {
            try {
                // The page-supplied name is resolved inside the uploads directory and rejected if
                // it climbs out; names not present locally are opened in the browser at
                // remoteUploadsDir plus the name.
                File in = new File(LibPDF.g_directory_uploads, info);
                if (!isInUploadsDir(in)) {
                    LibPDF.showOKonly("Error Message", "Unable to locate file.", ReimbursementReportActivity.this);
                    return;
                }
                if (!in.exists()) {
                    String url = LibPDF.remoteUploadsDir + info;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return;
                }
                String ext = LibPDF.fileExt(in.getAbsolutePath());
                // Existing local files are copied to Documents/slupdf.<ext>, deleting any earlier
                // copy first, and opened as an image or passed to openDocument; other types are
                // copied but not opened.
                String displayPath = Environment.getExternalStorageDirectory().getPath() + "/Documents/slupdf." + ext;
                File out = new File(displayPath);
                if (out.exists()) {
                    out.delete();
                }
                LibPDF.copyFile(in, out);
                Uri receipt = Uri.fromFile(out);
                if (LibPDF.isImageFile(displayPath)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mtype = "image/*";
                    intent.setDataAndType(receipt, mtype);
                    startActivity(intent);
                } else if (LibPDF.isDocumentFile(displayPath)) {
                    openDocument(displayPath);
                }
            } catch (Exception ww) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(ww), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void myShowReceipt(String info) {
            try {
                File in = new File(LibPDF.g_directory_uploads, info);
                if (!isInUploadsDir(in)) {
                    LibPDF.showOKonly("Error Message", "Unable to locate file.", ReimbursementReportActivity.this);
                    return;
                }
                if (!in.exists()) {
                    String url = LibPDF.remoteUploadsDir + info;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return;
                }
                // Same as showReceipt except that the extension comes from the given name and a
                // third branch opens video and audio files through showVideoFile.
                String ext = LibPDF.fileExt(info);
                String displayPath = Environment.getExternalStorageDirectory().getPath() + "/Documents/slupdf." + ext;
                File out = new File(displayPath);
                if (out.exists()) {
                    out.delete();
                }
                LibPDF.copyFile(in, out);
                Uri receipt = Uri.fromFile(out);
                if (LibPDF.isImageFile(displayPath)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mtype = "image/*";
                    intent.setDataAndType(receipt, mtype);
                    startActivity(intent);
                } else if (LibPDF.isDocumentFile(displayPath)) {
                    openDocument(displayPath);
                } else if (LibPDF.isVideoFile(displayPath)) {
                    showVideoFile(displayPath);
                }
            } catch (Exception ww) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(ww), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void getBenefitDoc(String info) {
            try {
                // The id becomes the upload name with a ".jpg" placeholder extension; uploadResult
                // is cleared so only an upload from this request can finish the screen.
                curPhoto = info + ".jpg";
                LibPDF.uploadResult = 0;
                didBenefits = true;
                Intent intent = new Intent(ReimbursementReportActivity.this, FilePicker.class);
                startActivityForResult(intent, LibPDF.REQUEST_PICK_FILE);
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void getBenefitDoc2(String info) {
            try {
                // Gallery variant of getBenefitDoc: same naming and flags, but the result arrives
                // in the SELECT_PICTURE branch of onActivityResult.
                curPhoto = info + ".jpg";
                LibPDF.uploadResult = 0;
                didBenefits = true;
                flagger = 1;
                Intent img_intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(img_intent, LibPDF.SELECT_PICTURE);
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void addReceipt(String info) {
            try {
                // Unlike the benefit requests, didBenefits is not set, so the first resume after
                // the upload screen returns may already finish this activity.
                curPhoto = info + ".jpg";
                LibPDF.uploadResult = 0;
                getSample();
            } catch (Exception xx) {
                Toast.makeText(ReimbursementReportActivity.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }
    }
}
