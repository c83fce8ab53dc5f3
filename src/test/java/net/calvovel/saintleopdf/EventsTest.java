/*
 * Robolectric tests of the event list, the single-event view and the reimbursement report. list()
 * builds a fresh member with an MBD event in 2025 and an RAC event in 2026, then opens the list
 * with that member's events as INFO. Tests then call the screens' JavaScript interface methods
 * with arguments taken from the pages, as their links would. Uploads from a file, the camera and
 * the gallery are checked through curPhoto and the pages read back with LibPDF.downloadUrl. Pause
 * and resume pairs check which screens finish or reopen afterwards.
 */
package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** My events: the list, one event, the reimbursement report, supporting documents, reports. */
public class EventsTest extends AppTest {
    /**
     * These three are set by list(), so a test must call it before reading them.
     */
    String member;
    String dues;
    String research;

    /** The list of a member with events of two kinds and two years, as show all opens it. */
    ActivityController<ListAllEventsActivity> list() throws Exception {
        // Two kinds in two different years give the list both a tab and a year to tell the events
        // apart.
        member = newMember();
        dues = newEvent(member, "MBD", "2025-01");
        research = newEvent(member, "RAC", "2026-03");
        return Robolectric.buildActivity(ListAllEventsActivity.class, new Intent().putExtra("INFO", events(member))).setup();
    }

    /** Opens the dues event as its link in the list does. */
    ActivityController<EventViewUpdate> openDues(ListAllEventsActivity list) throws Exception {
        // showThis takes "tab:id". After idling, the started EventViewUpdate is returned as a
        // controller so tests can pause and resume it.
        ListAllEventsActivity.JavaScriptInterface js = page(list);
        js.showThis("dues:" + dues);
        idleFor(3);
        return startedController(list, EventViewUpdate.class);
    }

    @Test
    public void oneEventOpensFromTheListAndTakesReceiptsFromAFileTheCameraAndTheGallery() throws Exception {
        ActivityController<ListAllEventsActivity> lc = list();
        ListAllEventsActivity list = lc.get();
        ActivityController<EventViewUpdate> c = openDues(list);
        EventViewUpdate ev = c.get();
        // The view must load exactly this getevent URL, built from the tab, the event id and the
        // member.
        String url = LibPDF.serverName + "?cmd=getevent&tab=dues&id=" + dues + "&email=" + member;
        assertEquals(url, web(ev).getLastLoadedUrl());
        String eventPage = LibPDF.downloadUrl(url);
        EventViewUpdate.JavaScriptInterface ejs = page(ev);

        // The argument is taken from the page's own addReceipt hook. In this file choose(2) is
        // followed by a file pick, while choose(0) and choose(1) are followed by the camera and
        // the gallery.
        ejs.addReceipt(hookArg(eventPage, "addReceipt"));
        choose(2);
        answer(true);
        pick(ev, storageFile("Download/hotel.pdf", "hotel"));
        upload(ev);
        String file = ev.curPhoto;
        // File receipts are named "addReceipt_", the event id, "_", digits and ".pdf". For
        // example, event 7 gives "addReceipt_7_123.pdf".
        assertTrue(file.matches("addReceipt_" + dues + "_\\d+\\.pdf"));
        assertTrue(LibPDF.downloadUrl(url).contains("showReceipt('" + file + "')"));
        // Resuming after a file receipt must finish the event view.
        c.pause().resume();
        assertTrue(ev.isFinishing());

        // That view is finishing, so the list is resumed and the event opened again for the
        // picture routes.
        lc.pause().resume();
        ev = openDues(list).get();
        ejs = page(ev);
        // The takePicture hook argument is the base name for both pictures: the camera one gets
        // ".jpg" and the gallery one ".png".
        String own = hookArg(eventPage, "takePicture");
        ejs.takePicture(own);
        answer(true);
        fromCamera(ev);
        upload(ev);
        ejs.savedRecord(own);
        assertTrue(new File(LibPDF.g_directory_uploads, own + ".jpg").exists());
        ejs.gallery(own);
        answer(true);
        fromGallery(ev, Intent.ACTION_PICK, storageFile("DCIM/taxi.png", "png"));
        upload(ev);
        String after = LibPDF.downloadUrl(url);
        assertTrue(after.contains("showReceipt('" + own + ".jpg')"));
        assertTrue(after.contains("showReceipt('" + own + ".png')"));
        // Unlike the file receipt, the picture uploads leave the view open.
        assertFalse(ev.isFinishing());
    }

    @Test
    public void theEventPagesHooksShowDeleteAndRestart() throws Exception {
        ActivityController<ListAllEventsActivity> lc = list();
        ListAllEventsActivity list = lc.get();
        EventViewUpdate ev = openDues(list).get();
        EventViewUpdate.JavaScriptInterface ejs = page(ev);

        ejs.showReceipt("remote.pdf");
        assertEquals(LibPDF.remoteUploadsDir + "remote.pdf", startedIntent(ev, Intent.ACTION_VIEW).getDataString());
        File local = new File(LibPDF.g_directory_uploads, "local.jpg");
        LibPDF.createFile(local.getAbsolutePath(), "jpg", true);
        ejs.showReceipt("local.jpg");
        Intent view = startedIntent(ev, Intent.ACTION_VIEW);
        assertEquals("image/*", view.getType());
        assertTrue(new File(view.getData().getPath()).exists());
        // A name that leaves the uploads folder must start nothing.
        ejs.showReceipt("../files/.pwd");
        assertEquals(null, shadowOf(ev).peekNextStartedActivity());

        File temp = new File(LibPDF.g_directory_temp_upload, "local.jpg");
        // deleteItem must remove both the upload and its copy in the temp upload folder.
        LibPDF.copyFile(local, temp);
        ejs.deleteItem("local.jpg");
        assertFalse(local.exists() || temp.exists());

        // restart("1") must finish the view and set LibPDF.restart to 1. Resuming the list then
        // reopens the same dues event.
        ejs.restart("1");
        assertTrue(ev.isFinishing());
        assertEquals(1, LibPDF.restart);
        lc.pause().resume();
        assertEquals("dues:" + dues, startedIntent(list, EventViewUpdate.class).getStringExtra("INFO"));

        ejs.showError("No such event.");
        assertEquals("No such event.", lastMessage());
    }

    /**
     * Returns the two quoted arguments of the first showApprovalDoc call in the page. It fails if
     * the page has none.
     */
    static String[] approvalArgs(String html) {
        Matcher m = Pattern.compile("showApprovalDoc\\('([^']*)','([^']*)'").matcher(html);
        assertTrue(m.find());
        return new String[]{m.group(1), m.group(2)};
    }

    @Test
    public void theReimbursementReportFilesTheEventsFillsTheApprovalDocAndReopensAfterAReceipt() throws Exception {
        ActivityController<ListAllEventsActivity> lc = list();
        ListAllEventsActivity list = lc.get();
        // Each entry asks the page for its checked boxes with its own code: 1 for filing and for
        // reimbursement, 2 for supporting documents.
        shadowOf(list).clickMenuItem(R.id.review_file);
        assertEquals("getCheckedBoxes(1);", web(list).getLastEvaluatedJavascript());
        list.findViewById(R.id.add_sup_docs).performClick();
        assertEquals("getCheckedBoxes(2);", web(list).getLastEvaluatedJavascript());
        list.findViewById(R.id.prepare_reimbursement).performClick();
        assertEquals("getCheckedBoxes(1);", web(list).getLastEvaluatedJavascript());
        ListAllEventsActivity.JavaScriptInterface js = page(list);
        // Event ids are joined by commas, the form the page would pass back.
        js.doReimbursement(dues + "," + research);
        ActivityController<ReimbursementReportActivity> rc = startedController(list, ReimbursementReportActivity.class);
        ReimbursementReportActivity report = rc.get();
        String html = html(report);
        assertTrue(html.contains("Society MBD") && html.contains("Society RAC") && html.contains("Total: $20.00"));
        assertTrue(html.contains("Filing date: " + LibPDF.g_result));
        // Splitting on the phrase and subtracting one counts its occurrences, so both events must
        // now be waiting approval.
        assertEquals(2, events(member).split("Waiting approval").length - 1);

        // g_app_doc is emptied so the wait only ends once it is filled again. The approval
        // template must also be written to the temp folder.
        LibPDF.g_app_doc = "";
        idleFor(3);
        waitFor(() -> !LibPDF.g_app_doc.isEmpty());
        assertTrue(new File(LibPDF.g_directory_temp, "app_doc.html").exists());
        ReimbursementReportActivity.JavaScriptInterface rjs = page(report);
        String[] args = approvalArgs(html);
        rjs.showApprovalDoc(args[0], args[1]);
        idleFor(2);
        String doc = startedIntent(report, BrowserActivity.class).getStringExtra("INFO");
        // The first argument pair belongs to the dues event, so the document marks Membership with
        // "__X__" and leaves Research blank.
        assertTrue(doc.contains("Event: Society MBD") && doc.contains("Location: Here"));
        assertTrue(doc.contains("__X__ Membership") && doc.contains("_____ Research"));
        assertTrue(doc.contains("Date: " + LibPDF.getCurrentDate()));

        // With g_email set to FAY, the request is refused with that user named. g_email is then
        // emptied for the rest of the test.
        LibPDF.g_email = FAY;
        rjs.showApprovalDoc(args[0], args[1]);
        assertEquals("Request not supported for current user: " + FAY, lastMessage());
        LibPDF.g_email = "";

        rjs.addReceipt(hookArg(html, "addReceipt"));
        choose(2);
        answer(true);
        pick(report, storageFile("Download/fee.pdf", "fee"));
        upload(report);
        // After the upload, resuming must finish the report. Resuming the list then reopens it
        // with both events and the new receipt name.
        rc.pause().resume();
        assertTrue(report.isFinishing());
        lc.pause().resume();
        String again = startedIntent(list, ReimbursementReportActivity.class).getStringExtra("INFO");
        assertTrue(again.contains("Society MBD") && again.contains("Society RAC"));
        assertTrue(again.contains(report.curPhoto));
    }

    @Test
    public void supportingDocumentsFromAFileTheCameraAndTheGalleryAreServedBack() throws Exception {
        ActivityController<ListAllEventsActivity> lc = list();
        ListAllEventsActivity list = lc.get();
        shadowOf(list).clickMenuItem(R.id.add_support);
        assertEquals("getCheckedBoxes(2);", web(list).getLastEvaluatedJavascript());
        ListAllEventsActivity.JavaScriptInterface js = page(list);
        // An empty selection must be refused with a message.
        js.getSupDoc("");
        assertEquals("No event selected.", lastMessage());

        js.getSupDoc(dues);
        choose(2);
        pick(list, storageFile("Download/agenda.pdf", "agenda"));
        upload(list);
        String name = list.curPhoto;
        // Supporting documents are named "sup_", event id, "_", member without "@", "_", digits
        // and ".pdf". They are served from the remote support folder with the file's text
        // unchanged.
        assertTrue(name.matches("sup_" + dues + "_" + member.replace("@", "") + "_\\d+\\.pdf"));
        js.myShowReceipt(name);
        String served = startedIntent(list, Intent.ACTION_VIEW).getDataString();
        assertEquals(LibPDF.remoteSupportUploadsDir + name, served);
        assertEquals("agenda", LibPDF.downloadUrl(served));

        // The same hook is used again with the camera and then the gallery, and all three names
        // must appear as myShowReceipt links.
        js.getSupDoc(dues);
        choose(0);
        answer(true);
        fromCamera(list);
        upload(list);
        String photo = list.curPhoto;
        js.getSupDoc(dues);
        choose(1);
        answer(true);
        fromGallery(list, Intent.ACTION_PICK, storageFile("DCIM/badge.png", "png"));
        upload(list);
        String all = events(member);
        assertTrue(all.contains("myShowReceipt('" + name + "')") && all.contains("myShowReceipt('" + photo + "')"));
        assertTrue(photo.endsWith(".jpg") && all.contains("myShowReceipt('" + list.curPhoto + "')"));

        // After these uploads, resuming must finish the list.
        lc.pause().resume();
        assertTrue(list.isFinishing());
    }

    @Test
    public void clearPendingApprovalAndTheExcelFileOfCheckedEvents() throws Exception {
        ActivityController<ListAllEventsActivity> lc = list();
        ListAllEventsActivity list = lc.get();
        // Moves the dues event into waiting approval so there is something to clear.
        LibPDF.downloadUrl(LibPDF.serverName + "?cmd=reviewfile&tofile=" + dues + "&email=" + member);
        ListAllEventsActivity.JavaScriptInterface js = page(list);
        shadowOf(list).clickMenuItem(R.id.clear_pending_approval);
        assertEquals("getCheckedBoxes(3);", web(list).getLastEvaluatedJavascript());
        js.clearWaitingApproval("");
        assertEquals("No event selected.", lastMessage());
        // Offline, clearing must show the error and keep the list open. Online, it must finish the
        // list, set restart2 to 1 and remove every "Waiting approval".
        offline(() -> js.clearWaitingApproval(dues));
        waitFor(() -> lastMessage().equals("Unable to complete request."));
        assertFalse(list.isFinishing());
        js.clearWaitingApproval(dues);
        waitFor(list::isFinishing);
        assertEquals("Request completed successfully.", lastMessage());
        assertEquals(1, LibPDF.restart2);
        assertFalse(events(member).contains("Waiting approval"));
        // Destroying the list must remove its pending listThisRunnable from the handler.
        lc.destroy();
        assertFalse(list.listThis.hasCallbacks(list.listThisRunnable));

        // The earlier list is destroyed, so a new one is built with the member's current events.
        ListAllEventsActivity excel = Robolectric.buildActivity(ListAllEventsActivity.class, new Intent().putExtra("INFO", events(member))).setup().get();
        ListAllEventsActivity.JavaScriptInterface ejs = page(excel);
        shadowOf(excel).clickMenuItem(R.id.generateExcelFile);
        assertEquals("getCheckedBoxes(4);", web(excel).getLastEvaluatedJavascript());
        ejs.generateExcelFile(dues + "," + research);
        // The status ends with the file's URL. ISO-8859-1 maps each char to one byte, so the first
        // two bytes come back unchanged and must be "PK", as every xlsx (zip) file starts.
        waitFor(() -> lastMessage().startsWith("Excel file"));
        String status = lastMessage();
        assertTrue(status.contains("created with 2 row(s)"));
        byte[] xlsx = LibPDF.downloadUrl(status.substring(status.indexOf("http"))).getBytes("ISO-8859-1");
        assertEquals("PK", new String(xlsx, 0, 2, "ISO-8859-1"));
        ejs.generateExcelFile("");
        assertEquals("No event selected.", lastMessage());
    }

    @Test
    public void aGalleryPictureThatTheProviderGivesNoPathForIsStillAddedToTheReport() throws Exception {
        ListAllEventsActivity list = list().get();
        ListAllEventsActivity.JavaScriptInterface js = page(list);
        js.doReimbursement(dues);
        ReimbursementReportActivity report = started(list, ReimbursementReportActivity.class);
        ReimbursementReportActivity.JavaScriptInterface rjs = page(report);
        rjs.addReceipt(hookArg(html(report), "addReceipt"));
        choose(1);
        answer(true);
        // The picture is written as a real 4x4 PNG so it can be decoded, and Gallery.pathless
        // makes the gallery give no file path for it.
        File picture = storageFile("DCIM/parking.png", "");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        Gallery.pathless = true;
        fromGallery(report, Intent.ACTION_PICK, picture);
        upload(report);
        // An upload result of 1 and a ".jpg" name, although the source was a PNG, show the picture
        // still reached the remote uploads folder.
        assertEquals(1, LibPDF.uploadResult);
        assertTrue(report.curPhoto.endsWith(".jpg"));
        assertTrue(LibPDF.downloadUrl(LibPDF.remoteUploadsDir + report.curPhoto).length() > 0);
    }

    @Test
    public void theListsMenuReportsOpenTheEventsOrTheServersMessage() throws Exception {
        ListAllEventsActivity list = list().get();
        shadowOf(list).clickMenuItem(R.id.completed_events);
        // The research event is sent to review only after completed_events reports none, so
        // waiting_approval must then list it. With g_email set to FAY, filed_events lists FAY's
        // society event.
        waitFor(() -> lastMessage().equals("No events found."));
        LibPDF.downloadUrl(LibPDF.serverName + "?cmd=reviewfile&tofile=" + research + "&email=" + member);
        shadowOf(list).clickMenuItem(R.id.waiting_approval);
        assertTrue(startedIntent(list, ShowDocActivity.class).getStringExtra("INFO").contains("Society RAC"));
        LibPDF.g_email = FAY;
        shadowOf(list).clickMenuItem(R.id.filed_events);
        assertTrue(startedIntent(list, ShowDocActivity.class).getStringExtra("INFO").contains("American Mathematical Society"));
    }
}
