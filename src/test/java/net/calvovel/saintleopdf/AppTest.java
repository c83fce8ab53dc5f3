package net.calvovel.saintleopdf;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.StubServer;

/** What the tests share: the stand-in server, a signed-up user, the dialogs' answers, the pages. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String FAY = "fay.faculty@slu.edu";
    static final String ADMIN = "ana.admin@slu.edu";
    static final String COMMITTEE = "carl.committee@slu.edu";

    @BeforeClass
    public static void startServer() throws Exception {
        StubServer.startOnce(new File("stubs/data"));
    }

    @Before
    public void resetFlags() {
        // LibPDF keeps its state in statics, so each test starts from the flags a fresh launch
        // has.
        LibPDF.g_email = "";
        LibPDF.rSluEmail = "";
        LibPDF.whoami = "";
        LibPDF.restart = LibPDF.restart2 = LibPDF.uploadResult = 0;
        LibPDF.restartAfterAddReceipt = LibPDF.restartAfteOtherAddReceipt = 0;
        LibPDF.forDetails = LibPDF.asUser = 0;
        LibPDF.finishedUpload = LibPDF.didExcelUpload = false;
        Gallery.pathless = false;
        // Granted up front so no screen stops at a permission request; a test needing another,
        // such as CALL_PHONE, grants it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.CAMERA");
    }

    /** Starts the app from its launcher: a new install, unless signUp writes what sign-up leaves. */
    static MainActivity launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("net.calvovel.saintleopdf");
        // The launcher intent starts whichever activity the manifest names, as a tap on the icon
        // does.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** The state that sign-up and login leave for email, with password "pw". */
    static void loggedIn(String email) {
        // Launching first lets MainActivity set the folders the files below go into.
        launch();
        LibPDF.rSluEmail = email;
        LibPDF.createRegFile();
        LibPDF.saveEmail();
        LibPDF.createFile(new File(LibPDF.g_directory_files, ".pwd").getAbsolutePath(), "pw", true);
        LibPDF.createLoginFile();
        // Drains what the launch started, so startedIntent sees only what the test itself
        // triggers.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // forget what the launch started
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The activity that from starts next (waiting for it, as after a request), started. */
    static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        // Waits because the screens start the next one from a request's AsyncTask result.
        return startedController(from, type).get();
    }

    static <T extends Activity> ActivityController<T> startedController(Activity from, Class<T> type) throws Exception {
        return Robolectric.buildActivity(type, startedIntent(from, type)).setup();
    }

    /** Picks item which of the list dialog the screen shows (Select Document Source). */
    static void choose(int which) {
        android.support.v7.app.AlertDialog d = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // which serves as both the position and the id of the click.
        d.getListView().performItemClick(null, which, which);
    }

    static Intent startedIntent(Activity from, Class<?> type) throws Exception {
        return startedIntent(from, type.getName());
    }

    /** The intent from starts next, of that activity class or that action. */
    static Intent startedIntent(final Activity from, String type) throws Exception {
        // Peeks first so the wait does not consume the intent it waits for.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // An explicit intent is matched by class name, an implicit one by action.
        assertTrue("started " + next, type.equals(next.getComponent() == null ? next.getAction()
                : next.getComponent().getClassName()));
        return next;
    }

    /** A faculty member new to the server, signed up and logged in on this device. */
    static String newMember() throws Exception {
        // nanoTime makes the address new on each run, so registration never meets an existing
        // member.
        String email = "m" + System.nanoTime() + "@slu.edu";
        LibPDF.downloadUrl(LibPDF.serverName + "?cmd=genreg2&email=" + email + "&name=Member&pwd=pw");
        loggedIn(email);
        return email;
    }

    /** An event of email's, created as the app does; returns its id. */
    static String newEvent(String email, String type, String start) throws Exception {
        String reply = LibPDF.downloadUrl(LibPDF.serverName + "?cmd=createDuesSubs&fullName=Society+" + type
                + "&locationAddress=Here&startDate=" + start + "&endDate=" + start + "&amountPaid=10&membershipGrade="
                + "&owner=" + email + "&receipt=&iType=" + type + "&iDate=" + start + "-01");
        // Keeps every digit of the reply: "Created 42" gives "42", so the reply must carry no
        // other digits.
        return reply.replaceAll("\\D", "");
    }

    /** Runs the UploadToServer that from started, to its end. */
    static void upload(Activity from) throws Exception {
        UploadToServer upload = started(from, UploadToServer.class);
        // isFinishing turns true when onPostExecute calls finish, success or not.
        waitFor(upload::isFinishing);
    }

    /** What a person picks in FilePicker, handed back to the screen that asked. */
    static void pick(Activity from, File file) throws Exception {
        Intent picker = startedIntent(from, FilePicker.class);
        // The same result FilePicker itself returns, with its "file_path" extra.
        shadowOf(from).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("file_path", file.getAbsolutePath()));
    }

    static File storageFile(String name, String text) {
        File f = new File(android.os.Environment.getExternalStorageDirectory(), name);
        // Names may hold folders, such as "Download/x.csv".
        f.getParentFile().mkdirs();
        LibPDF.createFile(f.getAbsolutePath(), text, true);
        return f;
    }

    static String events(String email) throws Exception {
        return LibPDF.downloadUrl(LibPDF.serverName + "?cmd=showall&email=" + email);
    }

    /** The device's gallery: its picture's path and type, as MediaStore tells them, or only the picture. */
    public static class Gallery extends android.content.ContentProvider {
        static String path;
        /**
         * With pathless the cursor offers only a display name, no "_data" path, so the screen must
         * read the picture through openFile.
         */
        static boolean pathless;

        public boolean onCreate() {
            return true;
        }

        public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            // One row whatever the query asks; uri and selection are ignored.
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{pathless ? "_display_name" : "_data"});
            c.addRow(new Object[]{path});
            return c;
        }

        public android.os.ParcelFileDescriptor openFile(android.net.Uri uri, String mode) throws java.io.FileNotFoundException {
            return android.os.ParcelFileDescriptor.open(new File(path), android.os.ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public String getType(android.net.Uri uri) {
            return path.endsWith(".mp4") ? "video/mp4" : "image/png";
        }

        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) {
            return null;
        }

        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** A picture or video from the gallery, handed back to the screen that asked with action. */
    static void fromGallery(Activity from, String action, File file) throws Exception {
        Gallery.path = file.getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        Intent asked = startedIntent(from, action);
        shadowOf(from).receiveResult(asked, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.parse("content://media/external/images/media/1")));
    }

    static void fromCamera(Activity from) throws Exception {
        Intent asked = startedIntent(from, android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        // A 4×4 bitmap in "data", the form a camera returns its thumbnail in.
        shadowOf(from).receiveResult(asked, Activity.RESULT_OK, new Intent().putExtra("data",
                android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)));
    }

    /** Takes the step with the server out of reach; requests it makes fail. */
    static void offline(Runnable step) {
        // Only serverName moves; the upload and file addresses still reach the server. Restored in
        // finally even when the step throws.
        String server = LibPDF.serverName;
        LibPDF.serverName = "http://localhost:1/cgi-bin/slupdf.php";
        try {
            step.run();
        } finally {
            LibPDF.serverName = server;
        }
    }

    static void idleFor(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(seconds));
    }

    /** Runs the main looper until the condition holds (AsyncTask results arrive there). */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 30 s limit; each pass runs the main looper, then sleeps 10 ms so background threads
        // progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Answers the next yes/no questions in turn, from a second thread, as a person would. */
    static void answer(final boolean... answers) {
        // Call before the step that asks, since showYesNo blocks until answered; the dialog
        // already showing is remembered so it is not answered.
        final AlertDialog[] last = {ShadowAlertDialog.getLatestAlertDialog()};
        Thread t = new Thread(() -> {
            long end = System.currentTimeMillis() + 30000;
            int n = 0;
            while (n < answers.length && System.currentTimeMillis() < end) {
                AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
                // Only dialogs with a visible No button count, so OK-only messages are passed
                // over.
                if (d != null && d != last[0] && d.isShowing()
                        && d.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE) {
                    d.getButton(answers[n++] ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                    last[0] = d;
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon, so questions never asked do not keep the test JVM alive; it gives up after 30
        // s either way.
        t.setDaemon(true);
        t.start();
    }

    static String lastMessage() {
        // Idles first so messages posted with runOnUiThread are showing.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.finder_webView));
    }

    static String html(Activity a) {
        ShadowWebView w = web(a);
        return w.getLastLoadDataWithBaseURL() == null ? "" : w.getLastLoadDataWithBaseURL().data;
    }

    @SuppressWarnings("unchecked")
    static <T> T page(Activity a) {
        // The object the activity registered as "JSInterface" for its page.
        return (T) web(a).getJavascriptInterface("JSInterface");
    }

    /** The first argument the page hands to JSInterface.hook. */
    static String hookArg(String html, String hook) {
        // Only a first argument in single quotes matches: "JSInterface.showReport('7', ..." gives
        // "7".
        Matcher m = Pattern.compile("JSInterface\\." + hook + "\\('([^']*)'").matcher(html);
        assertTrue("no " + hook + " in " + html, m.find());
        return m.group(1);
    }
}
