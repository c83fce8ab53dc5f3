/*
 * Robolectric tests of the record forms (conference, certification workshop, the dues form in its
 * MBD, PSB and RAC kinds) and of FilePicker. Static helpers type into fields, pick dates through
 * the real date picker dialog and submit. Each test creates a fresh member, fills and submits a
 * form, then reads that member's list through events(member) to check what was stored, including
 * the name of any uploaded receipt or benefits file. The answer(...) call for a dialog is made
 * before the click that raises it.
 */
package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** Conference, certification workshop, dues, subscription and research records, and FilePicker. */
public class CreateRecordsTest extends AppTest {

    /**
     * Casts to EditText, so the id must name an EditText in that activity's layout.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Picks the date in the date picker that a tap on the field opens. */
    static void pickDate(Activity a, int id, int year, int month, int day) {
        // A tap on the field opens its picker. The latest dialog is taken to be that picker, so no
        // other dialog may open in between.
        a.findViewById(id).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based, so (2026, 0, 5) shows as "2026-01-05" in the conference form.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the positive button's listener write the date back into the
        // field before the caller reads it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Fills everything a conference needs except benefits and mode, which each test sets. The type
     * parameter lets the certification workshop subclass reuse it.
     */
    static CreateConfActivity conference(Class<? extends CreateConfActivity> type, String name) {
        CreateConfActivity a = Robolectric.buildActivity(type).setup().get();
        type(a, R.id.fullName, name);
        type(a, R.id.location_info, "1 Conference Way");
        pickDate(a, R.id.from_date, 2026, 0, 5);
        pickDate(a, R.id.to_date, 2026, 0, 7);
        return a;
    }

    static void submitted(Activity a) throws Exception {
        a.findViewById(R.id.btn_submit).performClick();
        // Submission completes asynchronously. The helper waits until the activity is finishing,
        // then expects the success message.
        waitFor(a::isFinishing);
        assertEquals("Record has been successfully created.", lastMessage());
    }

    @Test
    public void aConferenceWithTypedBenefitsIsStoredWithItsMode() throws Exception {
        String member = newMember();
        CreateConfActivity a = conference(CreateConfActivity.class, "Data Science Summit");
        assertEquals("2026-01-05", ((EditText) a.findViewById(R.id.from_date)).getText().toString());
        type(a, R.id.explanation_benefits, "Better courses");
        ((RadioButton) a.findViewById(R.id.mode_attendance)).setChecked(true);
        // The first attempt runs offline and must show the error and leave the form open. That
        // lets the same form be submitted again once back online.
        offline(() -> a.findViewById(R.id.btn_submit).performClick());
        waitFor(() -> lastMessage().equals("Error: Unable to complete request."));
        assertFalse(a.isFinishing());
        submitted(a);
        // The list shows the chosen mode in brackets after the CONF type.
        assertTrue(events(member).contains("Data Science Summit</a></td><td>CONF (Attendance)"));
    }

    @Test
    public void eachMissingOrWrongFieldGetsItsMessageAndSendsNothing() throws Exception {
        String member = newMember();
        CreateConfActivity a = Robolectric.buildActivity(CreateConfActivity.class).setup().get();
        // each step fills the field the message before asked for
        String[][] steps = {
                {"", "", "Missing conference/workshop/seminar full name."},
                {"fullName", "Summit", "Missing conference/workshop/seminar location address."},
                {"location_info", "Here", "Missing conference/workshop/seminar start date."},
                {"from_date", "2999-01-01", "Invalid start date"},
                {"from_date", "2025-06-01", "Missing conference/workshop/seminar end Date."},
                {"to_date", "2025-05-31", "Invalid start date"},
                {"to_date", "2025-06-01", "No event recipients selected."}};
        // Each row holds a field's resource name, the text to type into it, and the message the
        // next submit must show; the first row types nothing. Dates are checked twice: a start in
        // 2999 is refused, and an end of 2025-05-31 before a 2025-06-01 start also gets "Invalid
        // start date".
        for (String[] step : steps) {
            if (!step[0].isEmpty()) {
                // The table holds names as strings, so each is turned into its id at run time with
                // getIdentifier.
                type(a, a.getResources().getIdentifier(step[0], "id", a.getPackageName()), step[1]);
            }
            // Benefits text is filled along with the end date, so the final step can only stop at
            // the missing recipients.
            if (step[0].equals("to_date")) {
                type(a, R.id.explanation_benefits, "Text");
            }
            a.findViewById(R.id.btn_submit).performClick();
            assertEquals(step[2], lastMessage());
        }
        assertFalse(a.isFinishing());
        // No step may create anything, so the new member's list must still be the no-events error.
        assertTrue(events(member).startsWith("Error: No events found"));
    }

    @Test
    public void benefitsComeFromTypedTextOrAnUploadedFileButNotBoth() throws Exception {
        String member = newMember();
        CreateConfActivity a = conference(CreateConfActivity.class, "Teaching Workshop");
        ((RadioButton) a.findViewById(R.id.mode_participation)).setChecked(true);
        // With neither benefits text nor a file, the dialog raised by the submit is answered no,
        // and the form must stay open.
        answer(false);
        a.findViewById(R.id.btn_submit).performClick();
        assertFalse(a.isFinishing());

        // filemgr starts the file route: the dialog is answered yes, then the file is picked and
        // uploaded.
        a.findViewById(R.id.filemgr).performClick();
        answer(true);
        pick(a, storageFile("Download/benefits.pdf", "benefits"));
        upload(a);
        // The stored benefits name is digits followed by ".pdf", for example "123.pdf".
        assertTrue(a.curPhoto.matches("\\d+\\.pdf"));
        type(a, R.id.explanation_benefits, "Typed too");
        a.findViewById(R.id.btn_submit).performClick();
        // Typed text and an uploaded file together are refused. Clearing the text leaves the file
        // as the only source.
        assertEquals("You provided two sources for the benefits explanation.", lastMessage());
        type(a, R.id.explanation_benefits, "");
        submitted(a);
        // The benefits link in the list calls showReceipt with the uploaded file's name.
        assertTrue(events(member).contains("Benefits: <a href=\"#\" onclick=\"JSInterface.showReceipt('" + a.curPhoto));
    }

    @Test
    public void aCertificationWorkshopIsStoredWithCertificationAsItsMode() throws Exception {
        String member = newMember();
        CreateConfActivity a = conference(CreateCertWorkshopActivity.class, "Safety Certification");
        type(a, R.id.explanation_benefits, "Certified");
        submitted(a);
        assertTrue(events(member).contains("Safety Certification</a></td><td>CONF (Certification)"));
    }

    /**
     * Fills a dues form of the given kind, passed as INFO, with a full-year period, a payment
     * date, an amount and a grade. The kind also ends the name, such as "Society MBD", which the
     * list checks search for.
     */
    static CreateDuesSubscriptions dues(String kind) {
        CreateDuesSubscriptions a = Robolectric.buildActivity(CreateDuesSubscriptions.class,
                new Intent().putExtra("INFO", kind)).setup().get();
        type(a, R.id.fullName, "Society " + kind);
        type(a, R.id.location_info, "Main St\nTown");
        pickDate(a, R.id.from_date, 2026, 0, 1);
        // Month 11 is December, so the period runs from January to December 2026.
        pickDate(a, R.id.to_date, 2026, 11, 1);
        pickDate(a, R.id.date_paid, 2026, 0, 10);
        type(a, R.id.amount_paid, "120");
        type(a, R.id.membership_grade, "Fellow");
        return a;
    }

    static void created(Activity a) throws Exception {
        // The submission raises a dialog, which is answered yes before the click.
        answer(true);
        submitted(a);
    }

    @Test
    public void membershipDuesWithAReceiptFromAFileIsStoredAndTheReceiptKept() throws Exception {
        String member = newMember();
        CreateDuesSubscriptions a = dues("MBD");
        // The period field keeps only year and month, while the payment date keeps the day.
        assertEquals("2026-01", ((EditText) a.findViewById(R.id.from_date)).getText().toString());
        assertEquals("2026-01-10", ((EditText) a.findViewById(R.id.date_paid)).getText().toString());
        a.findViewById(R.id.filemgr).performClick();
        answer(true);
        pick(a, storageFile("Download/receipt.pdf", "paid"));
        upload(a);
        assertTrue(a.curPhoto.matches(member.replace("@", "") + "__\\d+\\.pdf"));
        created(a);
        String list = events(member);
        assertTrue(list.contains("Society MBD</a></td><td>MBD"));
        assertTrue(list.contains("showReceipt('" + a.curPhoto + "')"));
        // The receipt must also remain in the local uploads directory.
        assertTrue(new File(LibPDF.g_directory_uploads, a.curPhoto).exists());
    }

    @Test
    public void aProfessionalSubscriptionNeedsNoGradeAndTakesTheCamerasPicture() throws Exception {
        String member = newMember();
        CreateDuesSubscriptions a = dues("PSB");
        // PSB must go through with an empty grade, while MBD refuses one in the warning test
        // below.
        type(a, R.id.membership_grade, "");
        a.findViewById(R.id.takephoto).performClick();
        answer(true);
        fromCamera(a);
        upload(a);
        created(a);
        String list = events(member);
        assertTrue(list.contains("Society PSB</a></td><td>PSB"));
        assertTrue(list.contains("showReceipt('" + a.curPhoto + "')") && a.curPhoto.endsWith(".jpg"));
    }

    @Test
    public void aResearchRecordTakesAReceiptFromTheGallery() throws Exception {
        String member = newMember();
        CreateDuesSubscriptions a = dues("RAC");
        a.findViewById(R.id.gallery).performClick();
        answer(true);
        fromGallery(a, Intent.ACTION_PICK, storageFile("DCIM/receipt.png", "png"));
        upload(a);
        created(a);
        String list = events(member);
        assertTrue(list.contains("Society RAC</a></td><td>RAC"));
        assertTrue(list.contains("showReceipt('" + a.curPhoto + "')") && a.curPhoto.endsWith(".png"));
    }

    @Test
    public void withoutAReceiptTheWarningLetsThePersonStopOrGoOn() throws Exception {
        String member = newMember();
        CreateDuesSubscriptions a = dues("MBD");
        type(a, R.id.membership_grade, "");
        a.findViewById(R.id.btn_submit).performClick();
        // The missing grade is reported before any receipt warning.
        assertEquals("Missing membership grade.", lastMessage());
        type(a, R.id.membership_grade, "Member");
        // Without a receipt, answering no keeps the form open and stores nothing. The later
        // answer(true, true) lets the submission go on.
        answer(false);
        a.findViewById(R.id.btn_submit).performClick();
        assertFalse(a.isFinishing());
        assertTrue(events(member).startsWith("Error:"));
        answer(true, true);
        submitted(a);
        assertTrue(events(member).contains("Society MBD"));
    }

    @Test
    public void filePickerWalksIntoAFolderAndReturnsThePickedFile() {
        File f = storageFile("Docs/inner/report.pdf", "r");
        FilePicker picker = Robolectric.buildActivity(FilePicker.class).setup().get();
        ListView list = picker.getListView();
        // Folder entries carry a trailing slash, so each name passed must equal a list entry
        // exactly.
        click(picker, list, "Docs/");
        click(picker, list, "inner/");
        click(picker, list, "report.pdf");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The chosen file comes back with RESULT_OK as its absolute path in the file_path extra.
        assertEquals(f.getAbsolutePath(), shadowOf(picker).getResultIntent().getStringExtra("file_path"));
    }

    /**
     * Clicks the first entry equal to the name. If none matches, it fails with the current folder
     * in the message.
     */
    static void click(FilePicker picker, ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError(name + " not in " + picker.dir);
    }
}
