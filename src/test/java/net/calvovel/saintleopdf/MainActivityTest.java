package net.calvovel.saintleopdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void aNewInstallShowsTheSendCodePageThenLoginThenHelpThenTheMainScreen() throws Exception {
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
        help.findViewById(R.id.help_continue).performClick();
        ControllerActivity controller = started(help, ControllerActivity.class);
        assertEquals(FAY, ((TextView) controller.findViewById(R.id.currentUser)).getText().toString());
    }
}
