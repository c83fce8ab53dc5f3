/*
 * Runs the same checks over every activity that shows server pages in finder_webView. Each is
 * started by screen(), with its page, URL or key in the INFO extra. A link to an outside site must
 * become an ACTION_VIEW intent and not load in the view, while a link under remoteFormsDir must
 * load in place. After recreate() each screen must show what it showed before.
 */
package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** What the screens that show the server's pages share: where links open, and the page kept across recreation. */
public class ScreensTest extends AppTest {
    /**
     * Plain HTML passed as INFO; the screens that display it are expected to give it back
     * unchanged after recreation.
     */
    static final String PAGE = "<p>Unpaid/Under review</p>";

    static ActivityController<? extends Activity> screen(Class<? extends Activity> type, String info) {
        // Robolectric's setup() takes the activity through create, start and resume, so its views
        // exist before the checks run.
        return Robolectric.buildActivity(type, new Intent().putExtra("INFO", info)).setup();
    }

    @Test
    public void aLinkToAnOutsidePageOpensInTheBrowserAndAServerLinkStaysOnTheScreen() throws Exception {
        loggedIn(FAY);
        // The INFO differs by type: MainActivity gets a URL, EventViewUpdate a "tab:id" key and
        // the others HTML.
        Activity[] screens = {screen(MainActivity.class, LibPDF.dserverName + "slupdf/login.html").get(),
                screen(BrowserActivity.class, PAGE).get(), screen(ListAllEventsActivity.class, PAGE).get(),
                screen(EventViewUpdate.class, "dues:1").get(), screen(ReimbursementReportActivity.class, PAGE).get(),
                screen(ShowDocActivity.class, PAGE).get()};
        for (Activity a : screens) {
            WebView view = a.findViewById(R.id.finder_webView);
            // Returning true tells the WebView not to load the outside link itself.
            assertTrue(web(a).getWebViewClient().shouldOverrideUrlLoading(view, "https://example.org/offer"));
            assertEquals("https://example.org/offer", startedIntent(a, Intent.ACTION_VIEW).getDataString());
            assertNotEquals("https://example.org/offer", web(a).getLastLoadedUrl());
            // For the forms link the return value isn't checked, only that the view loaded it.
            web(a).getWebViewClient().shouldOverrideUrlLoading(view, LibPDF.remoteFormsDir + "form.pdf");
            assertEquals(a.getLocalClassName(), LibPDF.remoteFormsDir + "form.pdf", web(a).getLastLoadedUrl());
        }
    }

    @Test
    public void aRecreatedScreenShowsTheSamePage() {
        loggedIn(FAY);
        for (Class<? extends Activity> type : new Class[]{BrowserActivity.class, ListAllEventsActivity.class,
                ReimbursementReportActivity.class, ShowDocActivity.class}) {
            assertEquals(PAGE, html(screen(type, PAGE).recreate().get()));
        }
        String genreg = LibPDF.serverName + "?cmd=genreg&email=" + FAY;
        // MainActivity reloads the same URL, and EventViewUpdate rebuilds its getevent request
        // from "dues:1". CreateDuesSubscriptions keeps the header chosen by its "PSB" code.
        assertEquals(genreg, web(screen(MainActivity.class, genreg).recreate().get()).getLastLoadedUrl());
        Activity event = screen(EventViewUpdate.class, "dues:1").recreate().get();
        assertTrue(web(event).getLastLoadedUrl().contains("cmd=getevent&tab=dues&id=1&"));
        Activity subscriptions = screen(CreateDuesSubscriptions.class, "PSB").recreate().get();
        assertEquals("Professional Subscriptions", ((TextView) subscriptions.findViewById(R.id.cds_hdr)).getText().toString());
    }
}
