/*
 * Checks the LibPDF rules that the rest of the app relies on. These cover which files mark
 * registration and login, how the saved e-mail and an admin-chosen e-mail are read back, the file
 * helpers in the app's temp folders, the extension and text helpers, the yes/no dialog's return
 * codes and the next-meeting request. Four of the seven tests start from launch() or loggedIn().
 * The extension, text, yes/no and next-meeting tests use literal input or no setup at all.
 */
package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/** The rules of LibPDF that the jobs rest on. */
public class LibPDFTest extends AppTest {

    @Test
    public void registrationLoginAndEmailFilesAreKeptInTheAppsFolder() throws Exception {
        // A fresh launch has no registration and no login, and getEmail gives the empty string
        // rather than null.
        launch();
        assertFalse(LibPDF.hasReg());
        assertFalse(LibPDF.wasLoggedIn());
        assertEquals("", LibPDF.getEmail());

        // The address that getEmail returns afterwards is the one put into rSluEmail before the
        // files are written.
        LibPDF.rSluEmail = FAY;
        assertTrue(LibPDF.createRegFile());
        LibPDF.saveEmail();
        LibPDF.createLoginFile();
        assertTrue(LibPDF.hasReg());
        assertTrue(LibPDF.wasLoggedIn());
        assertTrue(new File(LibPDF.g_directory_files, ".myid.email").exists());
        assertEquals(FAY, LibPDF.getEmail());

        // Deleting the login file logs the user out but keeps the registration.
        LibPDF.deleteLoginFile();
        assertFalse(LibPDF.wasLoggedIn());
        assertTrue(LibPDF.hasReg());
    }

    @Test
    public void theEmailAnAdminChoseComesFirstAndIsNotMe() throws Exception {
        // While g_email is set, getEmail returns it instead of the saved address. isMe is false
        // for FAY and true again once g_email is set back to ADMIN.
        loggedIn(ADMIN);
        assertTrue(LibPDF.isMe());
        LibPDF.g_email = FAY;
        assertEquals(FAY, LibPDF.getEmail());
        assertFalse(LibPDF.isMe());
        LibPDF.g_email = ADMIN;
        assertTrue(LibPDF.isMe());
    }

    @Test
    public void filesAreWrittenReadCopiedAndTheUploadAreaEmptied() throws Exception {
        launch();
        String path = new File(LibPDF.g_directory_temp, "a.txt").getAbsolutePath();
        // The third argument chooses between overwriting (true) and appending (false). Writing
        // with true, then false, leaves "one\ntwo\n", which readFile returns as "one\ntwo".
        // Writing with true again replaces it with "three".
        assertTrue(LibPDF.createFile(path, "one\n", true));
        assertTrue(LibPDF.createFile(path, "two\n", false));
        // readFile puts the text in res[0] and any error text in res[1].
        String[] res = {"", ""};
        LibPDF.readFile(path, res);
        assertEquals("one\ntwo", res[0]);
        assertTrue(LibPDF.createFile(path, "three", true));
        LibPDF.readFile(path, res);
        assertEquals("three", res[0]);

        // The copy goes into a subfolder that doesn't exist yet. Its size of 5 bytes is the length
        // of "three".
        File copy = new File(LibPDF.g_directory_temp_upload, "sub/b.txt");
        LibPDF.copyFile(new File(path), copy);
        assertEquals(5, LibPDF.ourGetFileSize(copy.getAbsolutePath()));
        LibPDF.copyFile(new File(path), new File(LibPDF.g_directory_temp_upload, "c.txt"));
        // The check after deleteUploadedFiles covers only the top-level c.txt.
        LibPDF.deleteUploadedFiles();
        assertFalse(new File(LibPDF.g_directory_temp_upload, "c.txt").exists());

        // A missing file doesn't throw: res[0] is left empty and the exception's name appears in
        // res[1].
        LibPDF.readFile(new File(LibPDF.g_directory_temp, "none").getAbsolutePath(), res);
        assertEquals("", res[0]);
        assertTrue(res[1].contains("FileNotFoundException"));
    }

    @Test
    public void namesAndKindsOfFilesComeFromTheirExtension() {
        // The extension is taken after the last dot of the file name, so dots in folder names or
        // earlier in the name are ignored. A name without a dot gives "".
        assertEquals("pdf", LibPDF.fileExt("/a/b.c/receipt.2024.pdf"));
        assertEquals("", LibPDF.fileExt("/a/b.c/receipt"));
        assertEquals("receipt.pdf", LibPDF.getFilenameFromPath("/a/b/receipt.pdf"));
        // The kind checks ignore case, as "JPG" shows, and ".wav" counts as a video file.
        assertTrue(LibPDF.isImageFile("x.JPG"));
        assertFalse(LibPDF.isImageFile("x.pdf"));
        assertTrue(LibPDF.isDocumentFile("x.docx"));
        assertTrue(LibPDF.isVideoFile("x.mp4"));
        assertTrue(LibPDF.isVideoFile("x.wav"));
        assertFalse(LibPDF.isVideoFile("x.jpg"));
    }

    @Test
    public void textHelpers() {
        assertEquals("abc", LibPDF.removeLastCharIfNewline("abc\n"));
        assertEquals("abc", LibPDF.removeLastCharIfNewline("abc"));
        assertEquals("", LibPDF.removeLastCharIfNewline(null));
        // filterLocation trims the ends, turns CR LF into ", " and turns the semicolon into a
        // space. So " 1 Main St\r\nSpringfield; IL " becomes "1 Main St, Springfield  IL", with
        // two spaces before "IL".
        assertEquals("1 Main St, Springfield  IL", LibPDF.filterLocation(" 1 Main St\r\nSpringfield; IL "));
        assertTrue(LibPDF.getCurrentDate().matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(LibPDF.myGetCurrentDateTime().matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
        // countries is one colon-separated string whose first entry is a "Select..." prompt.
        String[] countries = LibPDF.countries.split(":");
        assertTrue(countries[0].startsWith("Select"));
        assertTrue(java.util.Arrays.asList(countries).contains("United States"));
    }

    @Test
    public void yesNoReturnsZeroForYesAndOneForNo() {
        MainActivity main = launch();
        // Each answer(...) call comes before the showYesNo it applies to: yes gives 0 and no gives
        // 1.
        answer(true);
        assertEquals(0, LibPDF.showYesNo("Q", "Yes?", main));
        answer(false);
        assertEquals(1, LibPDF.showYesNo("Q", "No?", main));
    }

    @Test
    public void theNextMeetingComesFromTheServerAndStaysInGResult() throws Exception {
        // The date comes back as yyyy-MM-dd. Because that format has a fixed width, comparing the
        // strings is enough to show it is not before today. The same text is also left in
        // g_result.
        String next = LibPDF.getNextMeeting();
        assertTrue(next.matches("\\d{4}-\\d{2}-\\d{2}"));
        assertTrue(next.compareTo(LibPDF.getCurrentDate()) >= 0);
        assertEquals(next, LibPDF.g_result);
    }
}
