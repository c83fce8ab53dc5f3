/*
 * Drives MainActivity through its start-up paths and checks what follows each one. These are the
 * page opened by a new, registered or logged-in install; sign-up through sentCode and
 * doneRegistration; the password check in doLogin; doneLogin, cancelLogin and showError; and
 * logging off from ControllerActivity's menu. Each test builds state with LibPDF's file helpers or
 * loggedIn(), then launches activities or follows the ones they start. It checks the loaded URL,
 * the last message shown or the files left behind. The sign-up test fetches pages with
 * LibPDF.downloadUrl from dserverName and serverName, so it needs that server to answer.
 */
package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Sign up, log in, cancel login, page errors and log off. */
public class MainActivityTest extends AppTest {

    @Test
    public void aNewInstallShowsTheSendCodePageThenLoginThenHelpThenTheMainScreen() throws Exception {
        // With no registration the first page is sendcode.html. A registration plus a saved e-mail
        // moves it to login.html, and a login file as well skips straight to HelpActivity.
        MainActivity main = launch();
        assertEquals(LibPDF.dserverName + "slupdf/sendcode.html", web(main).getLastLoadedUrl());

        LibPDF.rSluEmail = FAY;
        LibPDF.createRegFile();
        LibPDF.saveEmail();
        main = launch();
        assertEquals(LibPDF.dserverName + "slupdf/login.html", web(main).getLastLoadedUrl());

        LibPDF.createLoginFile();
        main = launch();
        HelpActivity help = started(main, HelpActivity.class);
        // The help screen's continue button leads to ControllerActivity, which shows the current
        // user's e-mail.
        help.findViewById(R.id.help_continue).performClick();
        ControllerActivity controller = started(help, ControllerActivity.class);
        assertEquals(FAY, ((TextView) controller.findViewById(R.id.currentUser)).getText().toString());
    }

    @Test
    public void signUpWithTheMailedCodeSavesTheRegistrationAndTheServerKnowsTheNewMember() throws Exception {
        // nanoTime gives a new address on each run.
        String email = "new" + System.nanoTime() + "@slu.edu";
        MainActivity main = launch();
        // what the send-code page does with the e-mail typed in
        String sent = hookArg(LibPDF.downloadUrl(LibPDF.dserverName + "slupdf/sendcode.html?email=" + email), "sentCode");
        MainActivity.JavaScriptInterface js = page(main);
        js.sentCode(sent);
        // sentCode starts another MainActivity on the genreg page for that e-mail.
        MainActivity reg = started(main, MainActivity.class);
        String regUrl = LibPDF.serverName + "?cmd=genreg&email=" + email;
        assertEquals(regUrl, web(reg).getLastLoadedUrl());

        // The argument of sentCode starts with the code, which ends at the first colon.
        String code = sent.split(":")[0];
        String done = LibPDF.downloadUrl(regUrl + "&code=" + code + "&name=New+Member&pwd=secret");
        MainActivity.JavaScriptInterface regPage = page(reg);
        regPage.doneRegistration(hookArg(done, "doneRegistration"));

        // After doneRegistration the activity reports success and finishes. It also leaves the
        // password in .pwd and the e-mail for getEmail, then opens the login page.
        assertEquals("Registration has been completed successfully.", lastMessage());
        assertTrue(reg.isFinishing());
        assertTrue(LibPDF.hasReg());
        String[] res = {"", ""};
        LibPDF.readFile(new File(LibPDF.g_directory_files, ".pwd").getAbsolutePath(), res);
        assertEquals("secret", res[0]);
        assertEquals(email, LibPDF.getEmail());
        // A new member comes back from isCommittee with 0 in the middle field.
        assertEquals(email + ":0:", LibPDF.downloadUrl(LibPDF.serverName + "?cmd=isCommittee&email=" + email));
        MainActivity next = started(reg, MainActivity.class);
        assertEquals(LibPDF.dserverName + "slupdf/login.html", web(next).getLastLoadedUrl());
    }

    @Test
    public void doLoginOpensHelpOnlyWithTheSavedPassword() throws Exception {
        // A registered user without a login file must type the password; "pw" is the one that
        // works here.
        loggedIn(FAY);
        LibPDF.deleteLoginFile();
        MainActivity main = launch();
        MainActivity.JavaScriptInterface js = page(main);

        // A blank password and a wrong one each show a message, stay on login.html, write no login
        // file and start no activity.
        js.doLogin(" ");
        assertEquals("Missing password.", lastMessage());
        js.doLogin("wrong");
        assertEquals("Passwords do not match.", lastMessage());
        assertEquals(LibPDF.dserverName + "slupdf/login.html", web(main).getLastLoadedUrl());
        assertFalse(LibPDF.wasLoggedIn());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        js.doLogin("pw");
        assertTrue(LibPDF.wasLoggedIn());
        started(main, HelpActivity.class);
    }

    @Test
    public void doneLoginLogsInFromTheSavedEmail() throws Exception {
        loggedIn(FAY);
        LibPDF.deleteLoginFile();
        MainActivity main = launch();
        MainActivity.JavaScriptInterface js = page(main);
        // doneLogin copies the saved e-mail into rSluEmail and logs in. With .myid.email gone, it
        // shows an error instead.
        js.doneLogin("");
        assertEquals(FAY, LibPDF.rSluEmail);
        assertTrue(LibPDF.wasLoggedIn());
        started(main, HelpActivity.class);

        new File(LibPDF.g_directory_files, ".myid.email").delete();
        js.doneLogin("");
        assertEquals("Unable to retrieve necessary information.", lastMessage());
    }

    @Test
    public void cancelLoginAsksAndYesClosesTheApp() throws Exception {
        MainActivity main = launch();
        MainActivity.JavaScriptInterface js = page(main);
        // cancelLogin asks first: "no" keeps the activity open and "yes" finishes it.
        answer(false);
        js.cancelLogin();
        assertFalse(main.isFinishing());
        answer(true);
        js.cancelLogin();
        assertTrue(main.isFinishing());

        // showError passes its text through unchanged as the last message.
        js.showError("Server says no.");
        assertEquals("Server says no.", lastMessage());
    }

    @Test
    public void logOffAsksThenDeletesTheLoginFileAndTheNextStartShowsLogin() throws Exception {
        loggedIn(FAY);
        // ControllerActivity is built directly, skipping MainActivity and the help screen.
        ControllerActivity controller = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        answer(false);
        // Log off asks first. Refusing keeps the login file. Agreeing deletes it and finishes the
        // controller, so the next launch opens login.html.
        shadowOf(controller).clickMenuItem(R.id.logoff);
        assertTrue(LibPDF.wasLoggedIn());
        answer(true);
        shadowOf(controller).clickMenuItem(R.id.logoff);
        assertFalse(LibPDF.wasLoggedIn());
        assertTrue(controller.isFinishing());
        assertEquals(LibPDF.dserverName + "slupdf/login.html", web(launch()).getLastLoadedUrl());
    }
}
