/*
 * Robolectric tests of ControllerActivity, the main screen. Each test signs in a test account,
 * builds the activity and checks three things: which menu items that account sees, which activity
 * each spinner choice, button or menu item starts, and what INFO extra it passes. A final test
 * checks that resuming after an upload or a cleared approval relists the events. The event names
 * asserted come from the records that the inherited AppTest helpers and the test accounts already
 * hold.
 */
package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;


/** The main screen: the committee check, the create choices, the lists and the reports. */
public class ControllerActivityTest extends AppTest {

    /**
     * Signs in before building, so the account is in place when setup() drives the activity
     * through create, start and resume in one call.
     */
    static ActivityController<ControllerActivity> mainScreen(String email) {
        loggedIn(email);
        return Robolectric.buildActivity(ControllerActivity.class).setup();
    }

    @Test
    public void theCommitteeCheckShowsTheCommitteeItemsToCommitteeAndAdminOnly() throws Exception {
        ControllerActivity committee = mainScreen(COMMITTEE).get();
        // The committee check finishes after setup, so the test idles the main looper and then
        // waits for the review item to turn visible before it asserts anything.
        idleFor(2);
        waitFor(() -> committee.myMenu.findItem(R.id.review_approve).isVisible());
        assertFalse(committee.myMenu.findItem(R.id.setEmail).isVisible());
        // After the check, LibPDF.whoami holds the committee email followed by ":2:".
        assertEquals(COMMITTEE + ":2:", LibPDF.whoami);

        ControllerActivity admin = mainScreen(ADMIN).get();
        idleFor(2);
        waitFor(() -> admin.myMenu.findItem(R.id.setEmail).isVisible());
        assertTrue(admin.myMenu.findItem(R.id.registerFac).isVisible());
        assertTrue(admin.myMenu.findItem(R.id.view_submission_docs).isVisible());

        ControllerActivity faculty = mainScreen(FAY).get();
        idleFor(2);
        // No item turns visible for a faculty account, so there is nothing to wait for. A fixed
        // sleep and another idle give the check time to finish before the test asserts that the
        // items stay hidden.
        Thread.sleep(1500);
        idleFor(1);
        assertFalse(faculty.myMenu.findItem(R.id.review_approve).isVisible());
        assertFalse(faculty.myMenu.findItem(R.id.proxy_events).isVisible());
    }

    @Test
    public void everyActivityOpens() throws Exception {
        loggedIn(FAY);
        // Every class here must inflate some content when started with the extras below.
        Class<?>[] types = {HelpActivity.class, ControllerActivity.class, CreateConfActivity.class,
                CreateCertWorkshopActivity.class, CreateDuesSubscriptions.class, EnterExpenseItemsActivity.class,
                EventViewUpdate.class, ListAllEventsActivity.class, ReimbursementReportActivity.class,
                ShowDocActivity.class, BrowserActivity.class, FilePicker.class, UploadToServer.class};
        for (Class<?> type : types) {
            // INFO differs by target: CreateDuesSubscriptions gets "MBD", EventViewUpdate gets a
            // "tab:id" reference, and every other class gets a small HTML page. FILE is set for
            // all of them.
            Intent intent = new Intent().putExtra("INFO", type == CreateDuesSubscriptions.class ? "MBD"
                    : type == EventViewUpdate.class ? "conf:1" : "<html><body>x</body></html>")
                    .putExtra("FILE", "none");
            @SuppressWarnings("unchecked")
            Activity a = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
            ViewGroup content = a.findViewById(android.R.id.content);
            // The simple class name is the assertion message, so a failure names the activity
            // whose content view stayed empty.
            assertTrue(type.getSimpleName(), content.getChildCount() > 0);
        }
    }

    @Test
    public void eachChoiceOfTheSpinnerOpensItsForm() throws Exception {
        ControllerActivity c = mainScreen(FAY).get();
        Spinner types = c.findViewById(R.id.spinner_main_event);
        // Spinner positions 1 to 5 map in order onto these forms and INFO values, and position 0
        // is not tried. The conference and workshop forms expect no INFO, while the three
        // dues-style choices expect their kind.
        Class<?>[] forms = {CreateConfActivity.class, CreateDuesSubscriptions.class, CreateDuesSubscriptions.class,
                CreateDuesSubscriptions.class, CreateCertWorkshopActivity.class};
        String[] info = {null, "MBD", "PSB", "RAC", null};
        for (int i = 0; i < forms.length; i++) {
            // The offset is i + 1. For example, at i = 1, position 2 must start
            // CreateDuesSubscriptions with INFO "MBD".
            types.setSelection(i + 1);
            Intent next = startedIntent(c, forms[i]);
            assertEquals(info[i], next.getStringExtra("INFO"));
        }
    }

    @Test
    public void showAllListsTheUsersEventsAndAYearOnlyThatYears() throws Exception {
        ControllerActivity c = mainScreen(FAY).get();
        c.findViewById(R.id.cmd_show_all).performClick();
        String all = startedIntent(c, ListAllEventsActivity.class).getStringExtra("INFO");
        // The full list must hold FAY's workshop and society events but not the journal event.
        assertTrue(all.contains("Teaching with Data Workshop"));
        assertTrue(all.contains("American Mathematical Society"));
        assertFalse(all.contains("Journal of Chemical Education"));

        Spinner years = c.findViewById(R.id.spinner_year);
        // The year is found by its label, not its position. Selecting it is expected to start a
        // new list that keeps the workshop and drops the society event.
        for (int i = 0; i < years.getCount(); i++) {
            if (years.getItemAtPosition(i).equals("2024")) {
                years.setSelection(i);
            }
        }
        String year = startedIntent(c, ListAllEventsActivity.class).getStringExtra("INFO");
        assertTrue(year.contains("Teaching with Data Workshop"));
        assertFalse(year.contains("American Mathematical Society"));
    }

    @Test
    public void theMenusReportsOpenTheUsersEventsOrSayThereAreNone() throws Exception {
        ControllerActivity c = mainScreen(FAY).get();
        // filed_events must report FAY's society event, and completed_events must report the
        // workshop.
        shadowOf(c).clickMenuItem(R.id.filed_events);
        assertTrue(startedIntent(c, ShowDocActivity.class).getStringExtra("INFO").contains("American Mathematical Society"));
        shadowOf(c).clickMenuItem(R.id.completed_events);
        assertTrue(startedIntent(c, ShowDocActivity.class).getStringExtra("INFO").contains("Teaching with Data Workshop"));

        // A fresh member has no events, so the waiting-approval report must fall back to the "No
        // events found." message.
        String member = newMember();
        // The screen is built without mainScreen, so FAY is not signed in again over the new
        // member.
        c = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        ControllerActivity screen = c;
        shadowOf(screen).clickMenuItem(R.id.waiting_approval);
        waitFor(() -> lastMessage().equals("No events found."));
        String id = newEvent(member, "MBD", "2026-01");
        // The reviewfile request is expected to move the new event into waiting approval, so the
        // second click must list it.
        LibPDF.downloadUrl(LibPDF.serverName + "?cmd=reviewfile&tofile=" + id + "&email=" + member);
        shadowOf(screen).clickMenuItem(R.id.waiting_approval);
        assertTrue(startedIntent(screen, ShowDocActivity.class).getStringExtra("INFO").contains("Society MBD"));
    }

    @Test
    public void afterAnUploadOrAClearedApprovalTheMainScreenShowsTheListAgain() throws Exception {
        ActivityController<ControllerActivity> c = mainScreen(FAY);
        // Setting finishedUpload before a pause and resume must make the screen start the list
        // again and clear the flag. Setting restart2 to 1 must do the same and leave it at 0.
        LibPDF.finishedUpload = true;
        c.pause().resume();
        assertTrue(startedIntent(c.get(), ListAllEventsActivity.class).getStringExtra("INFO").contains("Teaching with Data"));
        assertFalse(LibPDF.finishedUpload);
        LibPDF.restart2 = 1;
        c.pause().resume();
        assertTrue(startedIntent(c.get(), ListAllEventsActivity.class).getStringExtra("INFO").contains("Teaching with Data"));
        assertEquals(0, LibPDF.restart2);
    }
}
