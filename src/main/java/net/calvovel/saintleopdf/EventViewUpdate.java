/*
 * Shows one event record in a WebView loaded from the server, and lets the page run file work on
 * the device through a JavaScript bridge. The page's script calls JSInterface methods. These set
 * curPhoto to a target file name and then start a camera, gallery or file-picker activity.
 * onActivityResult rewrites curPhoto's extension to match the chosen file, copies or writes the
 * file into the temporary upload directory, and starts UploadToServer with its path. Other bridge
 * methods open, move or delete files in the uploads and temporary upload directories, each checked
 * first with isInDirectory. The static LibPDF flag restartAfteOtherAddReceipt lets onResume close
 * this activity once an upload screen hands control back.
 */
package net.calvovel.saintleopdf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class EventViewUpdate extends AppCompatActivity {

    /**
     * Holds a "tab:id" string taken from the INFO extra. For example, "ev:42" is split in onCreate
     * into tab "ev" and event id "42".
     */
    String info = "";
    private ProgressDialog progress;
    WebView mWebView;
    private ImageView mImageView;
    private Bitmap mImageBitmap;
    /**
     * Thumbnail bitmap returned by the camera in the "data" extra when no output file was given.
     */
    Bitmap photo = null;
    /**
     * Path of the image last saved or selected, set by onActivityResult before an upload starts.
     */
    String imageFilePath = "";
    /**
     * Target file name in the upload directories. Bridge methods set it to the page's value plus
     * ".jpg", and changeCurPhoto later swaps that extension for the real one.
     */
    String curPhoto = "";
    String selectedImagePath = "";
    Uri imageUri;
    boolean didBenefits = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_event_view_update);

            // On a fresh launch INFO comes from the intent extras. After recreation it comes back
            // from onSaveInstanceState under the same key.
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

            // The email is sent as a query parameter. If it is empty, setup stops after the dialog
            // and the WebView is never loaded.
            String demail = LibPDF.getEmail();
            if (demail.isEmpty()) {
                LibPDF.showOKonly("Error Message", "Unable to retrieve your saved email address.", EventViewUpdate.this);
                return;
            }
            String[] tt = info.split(":");
            String tab = tt[0];
            String evID = tt[1];
            // With tab "ev", id "42" and an email value, this gives serverName +
            // "?cmd=getevent&tab=ev&id=42&email=" followed by the email.
            String url = LibPDF.serverName + "?cmd=getevent&tab=" + tab + "&id=" + evID + "&email=" + demail;
            mImageView = findViewById(R.id.imageView1);
            mWebView = findViewById(R.id.finder_webView);

            // Registering the bridge under the name "JSInterface" lets the page's script call each
            // @JavascriptInterface method as JSInterface.method(...).
            EventViewUpdate.JavaScriptInterface jsInterface = new EventViewUpdate.JavaScriptInterface(this);
            mWebView.addJavascriptInterface(jsInterface, "JSInterface");
            WebSettings webSettings = mWebView.getSettings();

            // Any progress above zero asks for the dialog and 100 hides it. showProgressDialog
            // only creates a dialog when none is showing, so the many progress callbacks do not
            // stack dialogs.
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
            // JavaScript must be on, or the page could not reach the JSInterface bridge.
            webSettings.setJavaScriptEnabled(true);
            // Link clicks go to MainActivity.followLink. Its boolean is returned as is, so true
            // keeps the WebView from loading the link itself.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return MainActivity.followLink(view, url);
                }
            });
            // The cache is cleared first so the event page is fetched fresh from the server on
            // each open.
            mWebView.clearCache(true);
            mWebView.loadUrl(url);
            mWebView.setVisibility(View.VISIBLE);
        } catch (Exception xx) {
            Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Posted with runOnUiThread so bridge methods running off the UI thread can call it. The
     * Throwable catch also covers the case where progress is still null because no dialog was ever
     * shown.
     */
    public void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progress.isShowing()) {
                        progress.dismiss();
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Creates a dialog only when none exists or the last one was dismissed. A new message is
     * ignored while a dialog is already on screen.
     */
    public void showProgressDialog(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress == null || !progress.isShowing()) {
                    progress = ProgressDialog.show(EventViewUpdate.this, "", msg);
                }
            }
        });
    }

    /**
     * Copies the file to Documents/temp.<suffix> on external storage and opens that copy through a
     * chooser with MIME type "application/" + suffix. For "report.DOCX" the suffix becomes the
     * wordprocessingml subtype, so the copy is named
     * temp.vnd.openxmlformats-officedocument.wordprocessingml.document.
     */
    private void openDocument(String fileName) {
        File ff = new File(fileName);
        if (!ff.exists()) {
            LibPDF.showOKonly("Error Message", "Unable to locate file.", this);
            return;
        }
        String suffix = LibPDF.fileExt(fileName);
        // The switch compares the extension in lower case but only replaces it in the listed
        // cases. Any other extension, such as "TXT", keeps its original case and gives
        // "application/TXT".
        switch (suffix.toLowerCase()) {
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
        }
        // The following code copies the file to a temp directory before calling the intent.
        File out;
        try {
            // A false result means permission was only just requested. The method ends without
            // copying, and the user has to open the document again after granting it.
            boolean bret = verifyStoragePermissions(this);
            if (!bret) {
                return;
            }
            String fout = Environment.getExternalStorageDirectory().getPath() + "/Documents/temp." + suffix;
            out = new File(fout);
            // Any earlier copy at the fixed temp path is removed before copyFile writes the new
            // one.
            if (out.exists()) {
                out.delete();
            }
            LibPDF.copyFile(ff, out);
        } catch (Exception e) {
            LibPDF.showOKonly("Error Message", "Unable to copy specified document.", this);
            return;
        }
        // A plain file Uri of the copied document, not the original path, is handed to the viewer
        // app.
        Uri internal = Uri.fromFile(out);
        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(internal, "application/" + suffix);
        target.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent intent2 = Intent.createChooser(target, "Open File");
        try {
            // A missing viewer app shows as a dialog rather than an exception.
            startActivity(intent2);
        } catch (Exception e) {
            LibPDF.showOKonly("Error Message", "Unable to open specified document. The required application to open it seems to be missing in your device.", this);
        }
    }

    /**
     * Asks the camera for a full-size picture written into the file from createImageFile. The
     * result is handled in the PICTURE_RESULT branch, which reads mCurrentPhotoPath. The
     * resolveActivity check skips everything when no camera app can take the intent.
     */
    public void myTakePhoto() {
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (cameraIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(ex), Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // EXTRA_OUTPUT makes the camera write the full image to this file instead of
                // returning it in the result intent.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(cameraIntent, LibPDF.PICTURE_RESULT);
            }
        }
    }

    /**
     * Starts the camera without an output file, so only a small bitmap comes back in the "data"
     * extra, handled in the FROM_CAMERA branch. When permission is missing it asks for it and
     * returns, and the user must tap again.
     */
    public void takePhoto() {
        try {
            boolean bret = verifyCameraPermissions(this);
            if (!bret) {
                return;
            }

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, LibPDF.FROM_CAMERA);
        } catch (Exception xx) {
            // The failure is sorted only by whether the exception text contains "permission".
            if (LibPDF.getExceptionString(xx).contains("permission")) {
                LibPDF.showOKonly("Error Message", "It seems that your Phone does not authorize AmakaConnect to use the Camera", EventViewUpdate.this);
            } else {
                LibPDF.showOKonly("Error Message", "Unable to use the Camera", EventViewUpdate.this);
            }
        }
    }

    /**
     * Request codes passed to requestPermissions so the two kinds of request can be told apart.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int REQUEST_CAMERA = 2;
    /**
     * The full list is requested whenever either check fails, so a camera or storage prompt also
     * asks for location and contacts.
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
     * Checks if the app has permission to use the camera
     * <p>
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static boolean verifyCameraPermissions(Activity activity) {
        // Check if we have camera permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        // Only CAMERA is checked, but the whole PERMISSIONS_STORAGE list is requested. False is
        // returned right after asking, before the user has answered.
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

    /**
     * Every branch needs a non-null result intent, and a null one makes the whole method do
     * nothing. Each branch ends by starting UploadToServer with a file in the temporary upload
     * directory.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            try {
                super.onActivityResult(requestCode, resultCode, data);
                // The full-size camera image is loaded from mCurrentPhotoPath and shown in the
                // ImageView. It is then read back from the drawing cache and saved as PNG under
                // curPhoto.
                if (requestCode == LibPDF.PICTURE_RESULT && resultCode == RESULT_OK) {
                    try {
                        mImageBitmap = MediaStore.Images.Media.getBitmap(EventViewUpdate.this.getContentResolver(), Uri.parse(mCurrentPhotoPath));
                        mImageView.setImageBitmap(mImageBitmap);
                        mImageView.buildDrawingCache();
                        Bitmap bm = mImageView.getDrawingCache();
                        // mCurrentPhotoPath always ends in ".jpg" from createImageFile, so
                        // curPhoto keeps a jpg extension even though PNG data is written to it.
                        String suffix = LibPDF.fileExt(mCurrentPhotoPath);
                        changeCurPhoto(suffix);
                        File f = new File(LibPDF.g_directory_temp_upload, curPhoto);
                        // Names from the page that resolve outside the upload directory are
                        // rejected. For example, "../x.jpg" throws here before anything is deleted
                        // or written.
                        if (!isInDirectory(f, new File(LibPDF.g_directory_temp_upload, "."))) {
                            throw new IOException("Invalid file name.");
                        }
                        // Earlier upload files are cleared before the new file is written, so the
                        // upload directory holds only this one.
                        LibPDF.deleteUploadedFiles();
                        OutputStream fOut = new FileOutputStream(f.getAbsoluteFile());
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                        // UploadToServer reads the endpoint from this shared static, so it must be
                        // set before the activity starts.
                        LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                        Intent intent = new Intent(EventViewUpdate.this, UploadToServer.class);
                        intent.putExtra("FILE", f.getAbsolutePath());
                        startActivity(intent);
                    } catch (IOException xx) {
                        Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
                    }
                } else if (requestCode == LibPDF.FROM_CAMERA && resultCode == RESULT_OK) {
                    // The camera returns only a thumbnail here because takePhoto gave no output
                    // file.
                    photo = (Bitmap) data.getExtras().get("data");
                    changeCurPhoto("jpg");
                    // Both directories are checked because the image is saved to the temp
                    // directory and then copied under the same name into the temp upload
                    // directory.
                    if (!isInDirectory(new File(LibPDF.g_directory_temp, curPhoto), new File(LibPDF.g_directory_temp, "."))
                            || !isInDirectory(new File(LibPDF.g_directory_temp_upload, curPhoto), new File(LibPDF.g_directory_temp_upload, "."))) {
                        throw new IOException("Invalid file name.");
                    }
                    LibPDF.saveImageFile(photo, EventViewUpdate.this, curPhoto, "temp");
                    File temp = new File(LibPDF.g_directory_temp, curPhoto);
                    imageFilePath = temp.getAbsolutePath();
                    // An answer of 1 stops here, leaving the saved image in the temp directory and
                    // nothing uploaded.
                    int ans = LibPDF.showYesNo("Confirmation", "Upload image?", EventViewUpdate.this);
                    if (ans == 1) {
                        return;
                    }
                    File f = new File(LibPDF.g_directory_temp_upload, curPhoto);
                    LibPDF.deleteUploadedFiles();
                    File src = new File(imageFilePath);
                    LibPDF.copyFile(src, f);
                    // A name containing "addReceipt" or "adddues" sets the flag to 1, so onResume
                    // finishes this activity when the upload screen returns. Any other name resets
                    // it to 0.
                    if((curPhoto.indexOf("addReceipt") >= 0) || (curPhoto.indexOf("adddues") >= 0)) {
                        LibPDF.restartAfteOtherAddReceipt = 1;
                    } else {
                        LibPDF.restartAfteOtherAddReceipt = 0;
                    }
                    LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                    Intent intent = new Intent(EventViewUpdate.this, UploadToServer.class);
                    intent.putExtra("FILE", f.getAbsolutePath());
                    startActivity(intent);
                } else if (requestCode == LibPDF.SELECT_PICTURE) { // Get the url from data
                    if (data != null) {
                        // Get the path from the Uri
                        selectedImagePath = "";
                        Uri selectedImageUri = data.getData();
                        // The path is found in three tiers. First the DATA column for the Uri
                        // itself is tried. Then the document id, such as "image:123", is split and
                        // "123" is looked up in the external images table. Last, the bitmap is
                        // decoded from the Uri and written to temp2.jpg.
                        selectedImagePath = getRealPathFromURI(selectedImageUri);
                        if (selectedImagePath == null || selectedImagePath.isEmpty()) {
                            try {
                                // getDocumentId throws for Uris that are not document Uris, and
                                // the catch below turns that into an empty path.
                                String wholeID = DocumentsContract.getDocumentId(selectedImageUri);
                                // Split at colon, use second item in the array
                                String id = wholeID.split(":")[1];
                                String[] column = {MediaStore.Images.Media.DATA};
                                // where id is equal to
                                String sel = MediaStore.Images.Media._ID + "=?";
                                Cursor cursor = getContentResolver().
                                        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                column, sel, new String[]{id}, null);
                                int columnIndex = cursor.getColumnIndex(column[0]);
                                if (cursor.moveToFirst()) {
                                    selectedImagePath = cursor.getString(columnIndex);
                                }
                                cursor.close();
                            } catch (Exception xx) {
                                // Any failure here, such as a missing colon or a null cursor,
                                // falls through to the bitmap fallback.
                                selectedImagePath = "";
                            }
                            if (selectedImagePath == null || selectedImagePath.isEmpty()) {
                                Bitmap bp = null;
                                try {
                                    bp = getBitmapFromUri(selectedImageUri);
                                } catch (Exception kk) {
                                    Toast.makeText(EventViewUpdate.this, "Error-2: Unable to get image.", Toast.LENGTH_LONG).show();
                                    return;
                                }
                                // The fallback always writes to the same name, so each use
                                // overwrites the previous temp2.jpg.
                                File tt = new File(LibPDF.g_directory_temp, "temp2.jpg");
                                LibPDF.writeBitmapToFile(bp, tt);
                                selectedImagePath = tt.getAbsolutePath();
                            }
                        }
                        File destination = new File(LibPDF.g_directory_temp, "temp.jpg");
                        // The Uri's MIME type must start with "image". "image/png" passes, while
                        // "video/mp4" gives the invalid-type dialog.
                        if (getContentResolver().getType(selectedImageUri).indexOf("image") == 0) {
                            if (destination.exists()) {
                                destination.delete();
                            }
                            try {

                                int ans = LibPDF.showYesNo("Confirmation", "Upload image?", EventViewUpdate.this);
                                if (ans == 1) {
                                    return;
                                }
                                // The extension comes from the resolved path. With curPhoto
                                // "item7.jpg" and path ".../IMG_1.png", curPhoto becomes
                                // "item7.png".
                                String suffix = LibPDF.fileExt(selectedImagePath);
                                changeCurPhoto(suffix);
                                File dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                                if (!isInDirectory(dest, new File(LibPDF.g_directory_temp_upload, "."))) {
                                    throw new IOException("Invalid file name.");
                                }
                                LibPDF.deleteUploadedFiles();
                                File src = new File(selectedImagePath);
                                // A false result only requests permission and ends this pick. The
                                // user must choose the file again after granting it.
                                boolean bret = EventViewUpdate.verifyStoragePermissions(EventViewUpdate.this);
                                if (!bret) {
                                    return;
                                }
                                LibPDF.copyFile(src, dest);
                                imageFilePath = selectedImagePath;
                                if((curPhoto.indexOf("addReceipt") >= 0) || (curPhoto.indexOf("adddues") >= 0)) {
                                    LibPDF.restartAfteOtherAddReceipt = 1;
                                } else {
                                    LibPDF.restartAfteOtherAddReceipt = 0;
                                }
                                LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                                Intent intent = new Intent(EventViewUpdate.this, UploadToServer.class);
                                intent.putExtra("FILE", dest.getAbsolutePath());
                                startActivity(intent);
                            } catch (Exception vv) {
                                String err = LibPDF.getExceptionString(vv);
                                Toast.makeText(EventViewUpdate.this, err, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            LibPDF.showOKonly("Error Message", "Invalid image type.", EventViewUpdate.this);
                        }
                    }
                } else if (resultCode == RESULT_OK && requestCode == LibPDF.REQUEST_PICK_FILE) {
                    if (data.hasExtra("file_path")) {
                        File selectedFile = new File(data.getStringExtra("file_path"));
                        selectedImagePath = selectedFile.getAbsolutePath();
                        String fname = LibPDF.getFilenameFromPath(selectedImagePath);
                        // Only the file name, not the full path, is shown in the confirmation.
                        int ans = LibPDF.showYesNo("Confirmation", "Upload \"" + fname + "\"?", EventViewUpdate.this);
                        if (ans == 1) {
                            return;
                        }
                        String suffix = LibPDF.fileExt(selectedImagePath);
                        // A picked "notes.pdf" turns a curPhoto of "item7.jpg" into "item7.pdf",
                        // so any document type can be uploaded this way.
                        changeCurPhoto(suffix);
                        File dest = new File(LibPDF.g_directory_temp_upload, curPhoto);
                        if (!isInDirectory(dest, new File(LibPDF.g_directory_temp_upload, "."))) {
                            throw new IOException("Invalid file name.");
                        }
                        LibPDF.deleteUploadedFiles();
                        File src = new File(selectedImagePath);
                        boolean bret = EventViewUpdate.verifyStoragePermissions(EventViewUpdate.this);
                        if (!bret) {
                            return;
                        }
                        LibPDF.copyFile(src, dest);
                        imageFilePath = selectedImagePath;
                        if((curPhoto.indexOf("addReceipt") >= 0) || (curPhoto.indexOf("adddues") >= 0)) {
                            LibPDF.restartAfteOtherAddReceipt = 1;
                        } else {
                            LibPDF.restartAfteOtherAddReceipt = 0;
                        }
                        LibPDF.uploadSvr = LibPDF.serverName2 + "/cgi-bin/upload.php";
                        Intent intent = new Intent(EventViewUpdate.this, UploadToServer.class);
                        intent.putExtra("FILE", dest.getAbsolutePath());
                        startActivity(intent);
                    }
                }
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();

            }
        }
    }

    /**
     * Returns null when the query gives no cursor, when the DATA column is absent, or when there
     * are no rows. Otherwise it returns the first row's file path.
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
     * Opens the Uri read-only and decodes it straight from the descriptor. This works for content
     * that has no file path, and the descriptor is closed once decoding is done.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Checks if the app has permission to write to device storage
     * <p>
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static boolean verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Same pattern as verifyCameraPermissions: only write access is checked, the full list is
        // requested, and false is returned before the user answers.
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
     * Replaces the text after the last dot of curPhoto. "a.jpg" with "png" gives "a.png", and
     * "a.b.jpg" gives "a.b.png". With no dot, such as an empty curPhoto, the whole name becomes
     * just the extension, "png".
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
     * Canonical paths resolve ".." and symbolic links before comparing. Adding the trailing
     * separator stops "/data/uploads2/x" from matching the base "/data/uploads". Callers pass new
     * File(dir, "."), which canonicalizes to dir itself.
     */
    private static boolean isInDirectory(File f, File dir) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return f.getCanonicalPath().startsWith(base);
    }

    /**
     * Stored with a "file:" prefix so Uri.parse in onActivityResult yields a file Uri that
     * getBitmap can open.
     */
    private String mCurrentPhotoPath;

    /**
     * createTempFile makes an empty file with a unique name such as slupdf_temp<digits>.jpg in the
     * public Pictures folder. Deleting it keeps the unique name free for the camera app to write.
     */
    private File createImageFile() throws IOException {
        String imageFileName = "slupdf_temp";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);
        if (image.exists()) {
            image.delete();
        }
        // Save a file: path for use with ACTION_VIEW intents
        mCurrentPhotoPath = "file:" + image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same "INFO" key that onCreate reads back after recreation.
        outState.putSerializable("INFO", info);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is reset to 0 before finishing, so it closes only this one resumed activity.
        if (LibPDF.restartAfteOtherAddReceipt == 1) {
            LibPDF.restartAfteOtherAddReceipt = 0;
            finish();
        }
    }

    /**
     * Offers the upload sources by list index: 0 is camera, 1 is gallery, 2 is FilePicker and 3 is
     * video capture. "Cancel", at index 4, has no case and only closes the dialog.
     */
    private void getSample() {
        AlertDialog.Builder builder = new AlertDialog.Builder(EventViewUpdate.this);
        builder.setTitle("Select Document Source:");
        CharSequence[] items = {"From Camera", "From Photo Gallery", "From Documents", "From Live Video", "Cancel"};
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //From Camera
                        takePhoto();
                        break;
                    case 1:
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, LibPDF.SELECT_PICTURE);
                        break;
                    case 2:
                        Intent intent2 = new Intent(EventViewUpdate.this, FilePicker.class);
                        startActivityForResult(intent2, LibPDF.REQUEST_PICK_FILE);
                        break;
                    case 3:
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // Video capture starts only when some app can handle the intent; otherwise
                        // the choice does nothing.
                        if (takeVideoIntent.resolveActivity(EventViewUpdate.this.getPackageManager()) != null) {
                            startActivityForResult(takeVideoIntent, LibPDF.VIDEO_CAPTURE);
                        }
                        break;
                }
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity mactivity) {
            this.activity = mactivity;
        }

        /**
         * info is a file name relative to the uploads directory. If it resolves outside that
         * directory the call silently returns. If no local copy exists, remoteUploadsDir + info
         * opens in the browser. Otherwise the file is copied to Documents/slupdf.<ext> and opened.
         */
        @JavascriptInterface
        public void showReceipt(String info) {
            try {
                File in = new File(LibPDF.g_directory_uploads, info);
                if (!isInDirectory(in, new File(LibPDF.g_directory_uploads, "."))) {
                    return;
                }
                if (!in.exists()) {
                    String url = LibPDF.remoteUploadsDir + info;
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return;
                }
                String ext = LibPDF.fileExt(info);
                File out;
                String displayPath = Environment.getExternalStorageDirectory().getPath() + "/Documents/slupdf." + ext;
                out = new File(displayPath);
                if (out.exists()) {
                    out.delete();
                }
                LibPDF.copyFile(in, out);
                Uri receipt = Uri.fromFile(out);
                // Files that are neither image nor document types are copied but not opened.
                if (LibPDF.isImageFile(displayPath)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String mime = "image/*";
                    intent.setDataAndType(receipt, mime);
                    startActivity(intent);
                } else if (LibPDF.isDocumentFile(displayPath)) {
                    // openDocument makes a second copy, temp.<mime suffix>, before launching the
                    // viewer.
                    openDocument(displayPath);
                }
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void gallery(String info) {
            try {
                curPhoto = info + ".jpg";
                Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent, LibPDF.SELECT_PICTURE);
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void fileMgr(String info) {
            try {
                curPhoto = info + ".jpg";
                Intent intent = new Intent(EventViewUpdate.this, FilePicker.class);
                startActivityForResult(intent, LibPDF.REQUEST_PICK_FILE);
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void showError(String err) {
            try {
                LibPDF.showOKonly("Error Message", err, EventViewUpdate.this);
                finish();
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void takePicture(String info) {
            try {
                curPhoto = info + ".jpg";
                takePhoto();
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void addReceipt(String info) {
            try {
                curPhoto = info + ".jpg";
                getSample();
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void restart(String info) {
            try {
                if (!info.equals("1")) {
                    File tt = new File(LibPDF.g_directory_uploads, info);
                    File src = new File(LibPDF.g_directory_temp_upload, info);
                    try {
                        if (isInDirectory(tt, new File(LibPDF.g_directory_uploads, "."))) {
                            tt.delete();
                        }
                    } catch (Exception e) {
                    }
                    try {
                        if (isInDirectory(src, new File(LibPDF.g_directory_temp_upload, "."))) {
                            src.delete();
                        }
                    } catch (Exception e) {
                    }
                }
                LibPDF.restart = 1;
                finish();
            } catch (Exception xx) {
            }
        }

        @JavascriptInterface
        public void restart(String info, String flag) {
            try {
                if (!info.isEmpty()) {
                    File tt = new File(LibPDF.g_directory_uploads, info);
                    File src = new File(LibPDF.g_directory_temp_upload, info);
                    if (isInDirectory(tt, new File(LibPDF.g_directory_uploads, "."))
                            && isInDirectory(src, new File(LibPDF.g_directory_temp_upload, "."))
                            && !tt.exists() && src.exists()) {
                        LibPDF.copyFile(src, tt);
                        src.delete();
                    }
                }
                LibPDF.restart = 1;
                finish();
            } catch (Exception xx) {
            }
        }

        @JavascriptInterface
        public void savedRecord(String info) {
            try {
                File tt = new File(LibPDF.g_directory_uploads, info + ".jpg");
                File src = new File(LibPDF.g_directory_temp_upload, info + ".jpg");
                if (!isInDirectory(tt, new File(LibPDF.g_directory_uploads, "."))
                        || !isInDirectory(src, new File(LibPDF.g_directory_temp_upload, "."))) {
                    return;
                }
                if (LibPDF.isMe()) {
                    if (!tt.exists() && src.exists()) {
                        LibPDF.copyFile(src, tt);
                        src.delete();
                    }
                }
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }

        @JavascriptInterface
        public void deleteItem(String info) {
            try {
                File tt = new File(LibPDF.g_directory_uploads, info);
                File src = new File(LibPDF.g_directory_temp_upload, info);
                try {
                    if (isInDirectory(tt, new File(LibPDF.g_directory_uploads, "."))) {
                        tt.delete();
                    }
                } catch (Exception e) {
                }
                try {
                    if (isInDirectory(src, new File(LibPDF.g_directory_temp_upload, "."))) {
                        src.delete();
                    }
                } catch (Exception e) {
                }
            } catch (Exception xx) {
                Toast.makeText(EventViewUpdate.this, LibPDF.getExceptionString(xx), Toast.LENGTH_LONG).show();
            }
        }
    }

}
