/*
 * Each test drives the app's screens in Robolectric against the server at LibPDF's address,
 * starting from a user logged in on the device. It then checks the intents, dialogs, toasts,
 * download requests and server replies that follow. Page buttons are played by calling each
 * screen's JavaScript interface directly, with arguments taken from the page's own HTML through
 * hookArg. Yes/no questions are answered ahead of time from a second thread, because showYesNo
 * blocks the caller until a button is clicked.
 */
package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/** Committee review, the admin's jobs, the Excel import and the browser page's helpers. */
public class CommitteeAdminTest extends AppTest {

    /** The main screen once its committee check has answered. */
    static ActivityController<ControllerActivity> checked(String email, int item) throws Exception {
        ActivityController<ControllerActivity> c = ControllerActivityTest.mainScreen(email);
        // Advances the main looper's clock by two seconds, so work posted with a delay gets to
        // run.
        idleFor(2);
        // Returns only once the given menu item is shown, which is the sign the committee check
        // has answered.
        waitFor(() -> c.get().myMenu.findItem(item).isVisible());
        return c;
    }

    static DownloadManager.Request lastDownload() {
        DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // The most recent request is at index count − 1, so with three requests queued it is index
        // 2. At least one request must exist.
        return shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
    }

    @Test
    public void theCommitteeReviewsAPackageItsReceiptsAndItsApprovalForm() throws Exception {
        ControllerActivity c = checked(COMMITTEE, R.id.review_approve).get();
        shadowOf(c).clickMenuItem(R.id.review_approve);
        ShowDocActivity packages = started(c, ShowDocActivity.class);
        ShowDocActivity.JavaScriptInterface js = page(packages);
        // The first showReport argument on the package list opens a second ShowDocActivity that
        // holds the package's details.
        js.showReport(hookArg(html(packages), "showReport"));
        ShowDocActivity details = started(packages, ShowDocActivity.class);
        String html = html(details);
        assertTrue(html.contains("American Mathematical Society"));
        // The details screen leaves the HTML it shows in LibPDF.curUrl.
        assertEquals(html, LibPDF.curUrl);
        js = page(details);

        js.showReceipt("receipt_seed.pdf");
        // A receipt opens as an ACTION_VIEW at remoteUploadsDir followed by the receipt's name,
        // and the server answers with PDF bytes.
        String receipt = startedIntent(details, Intent.ACTION_VIEW).getDataString();
        assertEquals(LibPDF.remoteUploadsDir + "receipt_seed.pdf", receipt);
        assertTrue(LibPDF.downloadUrl(receipt).startsWith("%PDF"));

        js.showPDFapprovalForm();
        // Before the approval form has been downloaded, asking to show it reports this message.
        assertEquals("Unable to locate file.", lastMessage());
        js.showApprovalForm(hookArg(html, "showApprovalForm"));
        DownloadManager.Request form = lastDownload();
        assertEquals(LibPDF.remoteFormsDir + "approval_form.pdf", shadowOf(form).getUri().toString());
        File saved = new File(shadowOf(form).getDestination().getPath());
        // The test copies the form to the request's destination itself, so the next
        // showPDFapprovalForm call finds a file there.
        LibPDF.copyFile(new File("stubs/data/forms/approval_form.pdf"), saved);
        js.showPDFapprovalForm();
        Intent chooser = startedIntent(details, Intent.ACTION_CHOOSER);
        // The chooser wraps a view intent whose data path is the saved form.
        assertEquals(saved.getPath(), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData().getPath());

        js.uploadSigned(hookArg(html, "uploadSigned"));
        // Uploading the signed form opens the server's upload page, built on serverName2.
        assertEquals(LibPDF.serverName2 + "/cgi-bin/upload.php", startedIntent(details, Intent.ACTION_VIEW).getDataString());

        String codes = hookArg(html, "generateExcel_File");
        ShowDocActivity.JavaScriptInterface detailsPage = js;
        Thread bridge = new Thread(() -> detailsPage.generateExcel_File(codes)); // as the page calls, off the UI thread
        bridge.start();
        bridge.join();
        // The Excel result reaches the main thread afterwards, so the test idles until its dialog
        // appears.
        waitFor(() -> lastMessage().startsWith("Excel file"));

        js.showMessage("Signed form received.");
        assertEquals("Signed form received.", lastMessage());
        assertTrue(details.isFinishing());
        // showMessage shows the text, finishes the details screen and starts a fresh
        // ShowDocActivity with the same HTML as INFO.
        assertEquals(html, startedIntent(details, ShowDocActivity.class).getStringExtra("INFO"));
    }

    @Test
    public void theAdminActsForAFacultyMember() throws Exception {
        ActivityController<ControllerActivity> c = checked(ADMIN, R.id.setEmail);
        shadowOf(c.get()).clickMenuItem(R.id.setEmail);
        ShowDocActivity faculty = started(c.get(), ShowDocActivity.class);
        assertTrue(html(faculty).contains("setEmail('" + FAY + "')"));
        ShowDocActivity.JavaScriptInterface js = page(faculty);
        js.setEmail(FAY);
        assertTrue(faculty.isFinishing());
        c.pause().resume();
        // The current-user field shows the chosen member after the screen resumes.
        assertEquals(FAY, ((TextView) c.get().findViewById(R.id.currentUser)).getText().toString());
        // getEmail now returns the chosen member's e-mail, which differs from the admin's saved
        // one.
        assertFalse(LibPDF.isMe());

        c.get().findViewById(R.id.cmd_show_all).performClick();
        assertTrue(startedIntent(c.get(), ListAllEventsActivity.class).getStringExtra("INFO").contains("Teaching with Data"));
        EventViewUpdate ev = Robolectric.buildActivity(EventViewUpdate.class, new Intent().putExtra("INFO", "conf:1")).setup().get();
        // A record file waiting in the temporary upload folder.
        LibPDF.createFile(new File(LibPDF.g_directory_temp_upload, "r.jpg").getAbsolutePath(), "jpg", true);
        EventViewUpdate.JavaScriptInterface ejs = page(ev);
        ejs.savedRecord("r");
        // While acting for someone else, savedRecord does not move the record into the uploads
        // folder.
        assertFalse(new File(LibPDF.g_directory_uploads, "r.jpg").exists());
    }

    @Test
    public void theAdminRegistersAFacultyMember() throws Exception {
        ControllerActivity c = checked(ADMIN, R.id.registerFac).get();
        shadowOf(c).clickMenuItem(R.id.registerFac);
        BrowserActivity browser = started(c, BrowserActivity.class);
        String url = web(browser).getLastLoadedUrl();
        assertEquals(LibPDF.serverName + "?cmd=genreg2&email=XXXX", url);
        // nanoTime keeps each run's e-mail unique, so the server always sees a new registration.
        String email = "colleague" + System.nanoTime() + "@slu.edu";
        String done = LibPDF.downloadUrl(LibPDF.serverName + "?cmd=genreg2&email=" + email + "&name=Col+League&pwd=x");
        BrowserActivity.JavaScriptInterface js = page(browser);
        // The server's genreg2 reply calls doneRegistration, and its first argument is passed on
        // here.
        js.doneRegistration(hookArg(done, "doneRegistration"));
        assertEquals("Record has been created successfully.", lastMessage());
        assertTrue(browser.isFinishing());
        // A newly registered member's isCommittee reply is the e-mail followed by ":0:".
        assertEquals(email + ":0:", LibPDF.downloadUrl(LibPDF.serverName + "?cmd=isCommittee&email=" + email));
    }

    @Test
    public void theAdminViewsAndDownloadsSubmissionForms() throws Exception {
        ControllerActivity c = checked(ADMIN, R.id.view_submission_docs).get();
        shadowOf(c).clickMenuItem(R.id.view_submission_docs);
        BrowserActivity browser = started(c, BrowserActivity.class);
        String html = html(browser);
        BrowserActivity.JavaScriptInterface js = page(browser);
        String url = LibPDF.remoteFormsDir + "submission_form.pdf";
        assertTrue(html.contains("showSubmissionDoc('" + url + "')"));
        js.showSubmissionDoc(url);
        assertEquals(url, startedIntent(browser, Intent.ACTION_VIEW).getDataString());

        js.downloadFile(url, "submission_form.pdf");
        DownloadManager.Request form = lastDownload();
        assertEquals(url, shadowOf(form).getUri().toString());
        // Downloads go to the root of external storage, under the name the page gives.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "submission_form.pdf").getPath(),
                shadowOf(form).getDestination().getPath());
        // A name that climbs out of the folder with ".." is refused with a toast.
        js.downloadFile(url, "../outside.pdf");
        assertEquals("Invalid file name.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Writes a header row "Item", then Hotel with 100 and Taxi with 125.5 in rows 1 and 2. Their
     * total of 225.5 shows up on the analysis page as "$225.50".
     */
    static File workbook(String name) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        f.getParentFile().mkdirs();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(f)) {
            XSSFSheet sheet = wb.createSheet();
            sheet.createRow(0).createCell(0).setCellValue("Item");
            String[] items = {"Hotel", "Taxi"};
            for (int i = 0; i < items.length; i++) {
                XSSFRow row = sheet.createRow(i + 1);
                row.createCell(0).setCellValue(items[i]);
                row.createCell(1).setCellValue(100 + i * 25.5);
            }
            wb.write(out);
        }
        return f;
    }

    @Test
    public void anExcelExpenseDocumentIsUploadedAnalysedAndClosed() throws Exception {
        ActivityController<ControllerActivity> c = ControllerActivityTest.mainScreen(FAY);
        // The import asks two yes/no questions, and both are answered Yes. The answering thread
        // starts before the click because each question blocks until it is answered.
        answer(true, true);
        shadowOf(c.get()).clickMenuItem(R.id.import_excel_doc);
        pick(c.get(), workbook("Download/expenses.xlsx"));
        upload(c.get());
        c.pause().resume();
        Intent analysis = startedIntent(c.get(), ShowDocActivity.class);
        String url = analysis.getStringExtra("INFO");
        // Once the upload finishes, resuming the main screen starts the processExcel analysis for
        // the uploaded file's name.
        assertEquals(LibPDF.serverName + "?cmd=processExcel&email=" + FAY + "&fname=" + c.get().curPhoto, url);
        ShowDocActivity doc = Robolectric.buildActivity(ShowDocActivity.class, analysis).setup().get();
        assertEquals(url, web(doc).getLastLoadedUrl());
        String found = LibPDF.downloadUrl(url);
        assertTrue(found.contains("<td>Hotel</td>") && found.contains("Rows: 2, Total: $225.50"));
        assertTrue(found.contains("JSInterface.doneExcel()"));

        ShowDocActivity.JavaScriptInterface js = page(doc);
        answer(false);
        // Answering No to doneExcel's question finishes the screen.
        js.doneExcel();
        assertTrue(doc.isFinishing());
        doc = Robolectric.buildActivity(ShowDocActivity.class, analysis).setup().get();
        js = page(doc);
        js.rejectAnalysis();
        assertTrue(lastMessage().startsWith("If our analysis is incorrect") && doc.isFinishing());
        doc = Robolectric.buildActivity(ShowDocActivity.class, analysis).setup().get();
        js = page(doc);
        js.justDone();
        // justDone reports completion, and the test checks it on a freshly built screen.
        assertEquals("Request completed successfully.", lastMessage());

        answer(true, true);
        shadowOf(c.get()).clickMenuItem(R.id.import_excel_doc);
        pick(c.get(), storageFile("Download/expenses.csv", "Hotel,100"));
        assertEquals("Invalid file format - expecting Excel 2007+ version.", lastMessage());
        // A CSV file is refused before any upload starts, so nothing further is launched.
        assertEquals(null, shadowOf(c.get()).peekNextStartedActivity());
    }

    @Test
    public void theBrowserPagesHelpersGiveTheFilingDateAnEmailAndACall() throws Exception {
        loggedIn(FAY);
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class,
                new Intent().putExtra("INFO", "<html>help</html>")).setup().get();
        BrowserActivity.JavaScriptInterface js = page(browser);
        js.nextMeeting();
        // nextMeeting shows the date it fetched and leaves that date in g_result, in yyyy-MM-dd
        // form.
        assertEquals("Next filing date: " + LibPDF.g_result, lastMessage());
        assertTrue(LibPDF.g_result.matches("\\d{4}-\\d{2}-\\d{2}"));

        js.sendEmail("pd-committee@slu.edu");
        Intent mail = startedIntent(browser, Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("pd-committee@slu.edu", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        js.callPhone("3149770000");
        // Without the CALL_PHONE permission, callPhone shows only a toast.
        assertEquals("Permission not granted.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CALL_PHONE");
        js.callPhone("3149770000");
        assertEquals("tel:3149770000", startedIntent(browser, Intent.ACTION_CALL).getDataString());
        TelephonyManager tm = (TelephonyManager) browser.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio reported, callPhone explains that instead of dialing.
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        js.callPhone("3149770000");
        assertEquals("It seems that this device does not support phone calls.", lastMessage());
    }
}
