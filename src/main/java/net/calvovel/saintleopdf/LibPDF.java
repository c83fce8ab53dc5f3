/*
 * Keeps static state and helpers that the screens share instead of passing them in intents. Every
 * server address is built once, when the class loads, from the slupdf.server system property. The
 * folder fields must be set before any file helper that resolves against them runs. downloadUrl
 * blocks until the whole body has arrived. The dialog helpers move their work onto suitable
 * threads themselves.
 */
package net.calvovel.saintleopdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/**
 * What the screens share: the app's folders and server addresses, the registration, login and
 * e-mail files, dialogs, file helpers, and the flags the screens hand to each other.
 */
public class LibPDF {

    // request codes
    public static final int REQUEST_PICK_FILE = 1001;
    public static final int SELECT_PICTURE = 1002;
    public static final int FROM_CAMERA = 1003;
    public static final int PICTURE_RESULT = 1004;
    public static final int VIDEO_CAPTURE = 1005;

    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes.
     */
    public static final long MAX_VIDEO_SIZE = 50L * 1024 * 1024;

    // the app's folders, set by MainActivity
    public static File g_directory_images;
    public static File g_directory_temp;
    public static File g_directory_files;
    public static File g_directory_uploads;
    public static File g_directory_temp_upload;

    // the server: one setting, this machine by default
    static String server = System.getProperty("slupdf.server", "http://localhost:18080");
    public static String serverName = server + "/cgi-bin/slupdf.php";
    public static String serverName2 = server;
    public static String dserverName = server + "/";
    public static String remoteUploadsDir = server + "/uploads/";
    public static String remoteSupportUploadsDir = server + "/support_uploads/";
    public static String remoteFormsDir = server + "/forms/";

    // handed between the screens
    public static String rSluEmail = "";
    /**
     * When g_email is non-empty, requests go out under that e-mail instead of the saved one (see
     * getEmail).
     */
    public static String g_email = "";
    public static String g_result = "";
    public static String g_title = "";
    public static String g_app_doc = "";
    public static String uploadSvr = "";
    public static String curUrl = "";
    public static String whoami = "";
    public static int asUser = 0;
    public static int forDetails = 0;
    public static int restart = 0;
    public static int restart2 = 0;
    public static int restartAfterAddReceipt = 0;
    public static int restartAfteOtherAddReceipt = 0;
    public static int uploadResult = 0;
    public static boolean finishedUpload = false;
    public static boolean didExcelUpload = false;

    /**
     * Colon-separated, with the prompt as element 0, so splitting on ':' gives the prompt followed
     * by the country names.
     */
    public static String countries = "Select Country:Argentina:Australia:Austria:Belgium:Brazil:Canada:Chile:China:"
            + "Colombia:Czech Republic:Denmark:Egypt:Finland:France:Germany:Greece:Hungary:India:Indonesia:"
            + "Ireland:Israel:Italy:Japan:Kenya:Mexico:Morocco:Netherlands:New Zealand:Nigeria:Norway:Peru:"
            + "Philippines:Poland:Portugal:Puerto Rico:Singapore:South Africa:South Korea:Spain:Sweden:"
            + "Switzerland:Thailand:Turkey:United Arab Emirates:United Kingdom:United States:Vietnam";

    /**
     * These live in g_directory_files. For hasReg and wasLoggedIn, the mere existence of the file
     * is the flag.
     */
    private static final String REG_FILE = ".reg";
    private static final String LOGIN_FILE = ".login";
    private static final String EMAIL_FILE = ".myid.email";

    /** GET the address and return the body as text. */
    public static String downloadUrl(String myurl) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        // Gives up after 15 seconds when connecting, or after 60 seconds of waiting for data.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(60000);
        try {
            // For an HTTP error status (400 and up) getInputStream throws IOException, so callers
            // see a failed request as an exception rather than as a body.
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copyStream(is, body);
            is.close();
            return body.toString("UTF-8");
        } finally {
            // Runs whether or not reading failed.
            conn.disconnect();
        }
    }

    /** The next filing date, as the server gives it; also left in g_result. */
    public static String getNextMeeting() {
        try {
            // Strips one trailing newline, so the stored date compares as plain text.
            g_result = removeLastCharIfNewline(downloadUrl(serverName + "?cmd=nextMeeting"));
        } catch (IOException e) {
            // A failed request returns "" and also leaves "" in g_result.
            g_result = "";
        }
        return g_result;
    }

    public static void showOKonly(final String title, final String msg, final Activity activity) {
        // Posts the dialog to the main thread and returns at once, so it can be called from
        // background work. It does not wait for OK.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
                        .setPositiveButton("OK", null).show();
            }
        });
    }

    /**
     * Asks and waits for the answer: 0 for Yes, 1 for No. The dialog runs on a thread of its own,
     * so the caller may wait on any thread, the main one included.
     */
    public static int showYesNo(final String title, final String msg, final Activity activity) {
        // Starts as No, so a wait that is interrupted before a click reports 1.
        final int[] answer = {1};
        final CountDownLatch answered = new CountDownLatch(1);
        // A separate looper thread hosts the dialog, so awaiting the latch below never blocks the
        // thread the dialog runs on.
        HandlerThread thread = new HandlerThread("showYesNo");
        thread.start();
        new Handler(thread.getLooper()).post(new Runnable() {
            public void run() {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        answer[0] = which == DialogInterface.BUTTON_POSITIVE ? 0 : 1;
                        answered.countDown();
                    }
                };
                // Not cancelable: Back or a tap outside cannot dismiss it. Only a button click
                // counts the latch down, and the caller is waiting on that latch.
                new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false)
                        .setPositiveButton("Yes", click).setNegativeButton("No", click).show();
            }
        });
        try {
            answered.await();
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
        // Lets the looper finish its queued work and stop, since each call starts its own thread.
        thread.quitSafely();
        return answer[0];
    }

    // registration, login and e-mail files

    public static boolean createRegFile() {
        // Writes rSluEmail, so that field has to be set first. An empty e-mail gives an empty
        // file, which still counts for hasReg.
        return createFile(new File(g_directory_files, REG_FILE).getAbsolutePath(), rSluEmail, true);
    }

    public static boolean hasReg() {
        return new File(g_directory_files, REG_FILE).exists();
    }

    public static boolean createLoginFile() {
        return createFile(new File(g_directory_files, LOGIN_FILE).getAbsolutePath(), rSluEmail, true);
    }

    public static boolean wasLoggedIn() {
        return new File(g_directory_files, LOGIN_FILE).exists();
    }

    public static void deleteLoginFile() {
        new File(g_directory_files, LOGIN_FILE).delete();
    }

    /**
     * Overwrites the file. savedEmail reads it back with one trailing newline removed.
     */
    public static void saveEmail() {
        createFile(new File(g_directory_files, EMAIL_FILE).getAbsolutePath(), rSluEmail, true);
    }

    private static String savedEmail() {
        // Two slots, because readFile puts an error text in res[1]. A missing or unreadable file
        // yields "".
        String[] res = {"", ""};
        readFile(new File(g_directory_files, EMAIL_FILE).getAbsolutePath(), res);
        return res[0];
    }

    /** The e-mail the requests go out under: the one an admin chose, else the saved one. */
    public static String getEmail() {
        return g_email.isEmpty() ? savedEmail() : g_email;
    }

    /** Whether getEmail is the logged-in user's own e-mail. */
    public static boolean isMe() {
        // True whenever g_email is empty, because getEmail then returns the saved e-mail itself.
        // False once an admin has chosen a different e-mail.
        return getEmail().equals(savedEmail());
    }

    // files

    /** Writes content to path, replacing what was there when overwrite is set, else appending. */
    public static boolean createFile(String path, String content, boolean overwrite) {
        try {
            // The second argument of FileOutputStream means append, hence the negation.
            OutputStream out = new FileOutputStream(path, !overwrite);
            out.write(content.getBytes("UTF-8"));
            out.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** res[0] gets the file's text, or "" with the reason in res[1]. */
    public static void readFile(String path, String[] res) {
        // res needs at least two slots. res[1] is written only on failure.
        try {
            InputStream in = new FileInputStream(path);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            copyStream(in, text);
            in.close();
            // Drops only one trailing "\n": "a\n\n" becomes "a\n".
            res[0] = removeLastCharIfNewline(text.toString("UTF-8"));
        } catch (IOException e) {
            res[0] = "";
            res[1] = getExceptionString(e);
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        // Creates any missing parent folders of dst first. An existing dst is overwritten.
        dst.getAbsoluteFile().getParentFile().mkdirs();
        InputStream in = new FileInputStream(src);
        // The nested finally blocks close both streams even when the copy throws.
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int n;
        // read blocks until at least one byte arrives or returns -1 at the end, so the loop stops
        // only at the end of input.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /** Empties the upload area, so that only the file about to be uploaded is there. */
    public static void deleteUploadedFiles() {
        // Deletes only the folder's direct entries. listFiles is null when the folder is missing,
        // and then nothing is done.
        File[] files = g_directory_temp_upload.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    public static String fileExt(String path) {
        // "a/b.pdf" gives "pdf". "a.b/c" gives "" because its only dot comes before the last
        // slash. A path with no dot gives "" because -1 is never greater than the slash index.
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') ? path.substring(dot + 1) : "";
    }

    public static String getFilenameFromPath(String path) {
        // With no '/', lastIndexOf gives -1, so the whole string is returned.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static long ourGetFileSize(String path) {
        // File.length gives 0 for a file that does not exist.
        return new File(path).length();
    }

    private static boolean hasExt(String path, String... exts) {
        // Lowercased under Locale.US, so "SCAN.PDF" matches "pdf" whatever the device's locale.
        return Arrays.asList(exts).contains(fileExt(path).toLowerCase(Locale.US));
    }

    public static boolean isImageFile(String path) {
        return hasExt(path, "jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    public static boolean isDocumentFile(String path) {
        return hasExt(path, "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx", "odp", "ods", "wks", "wps", "txt");
    }

    public static boolean isVideoFile(String path) {
        // The list also includes the audio extensions.
        return hasExt(path, "mp4", "3gp", "mkv", "webm", "avi", "mov", "mp3", "au", "oga", "ogg", "wav");
    }

    /** Saves the bitmap as name in the app folder dir ("temp" is g_directory_temp). */
    public static void saveImageFile(Bitmap bmp, Context context, String name, String dir) throws IOException {
        // getDir creates the app-private folder if it is missing, and Android names that folder
        // with an "app_" prefix.
        writeBitmapToFile(bmp, new File(context.getDir(dir, Context.MODE_PRIVATE), name));
    }

    public static void writeBitmapToFile(Bitmap bmp, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            // Always JPEG at quality 100, whatever the name's extension says. The stream is closed
            // even if compress throws.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } finally {
            out.close();
        }
    }

    public static Bitmap readImageFile(File file) {
        // BitmapFactory returns null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    // dates and stamps

    public static long myGetTimeStamp() {
        return System.currentTimeMillis();
    }

    public static String getCurrentDate() {
        // A new formatter on each call means no SimpleDateFormat instance, which is not
        // thread-safe, is shared between calls. Locale.US keeps the digits ASCII. The device's
        // time zone applies.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    public static String myGetCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // text

    /** One line of address, without the separators the server's records use (; ^ :). */
    public static String filterLocation(String location) {
        // Line breaks, together with the spaces around them, become ", ", and then each ; ^ or :
        // becomes a space. For example, "12 Main St\r\n  Apt 3; Rear" gives "12 Main St, Apt 3
        // Rear".
        return location.replaceAll("\\s*[\\r\\n]+\\s*", ", ").replaceAll("[;^:]", " ").trim();
    }

    public static String removeLastCharIfNewline(String s) {
        if (s == null) {
            return "";
        }
        // Removes only one "\n", so "a\r\n" becomes "a\r".
        return s.endsWith("\n") ? s.substring(0, s.length() - 1) : s;
    }

    public static String getExceptionString(Exception e) {
        // The exception's class name and message, as Throwable.toString gives them.
        return e.toString();
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // null when no network is active.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
