package net.calvovel.saintleopdf;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

/** The conference form for a certification workshop: the same createConf request, with Certification as the mode. */
public class CreateCertWorkshopActivity extends CreateConfActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs first: the radio button and the target field below are looked up in the form it
        // builds.
        super.onCreate(savedInstanceState);
        setTitle(R.string.certification);
        ((RadioButton) findViewById(R.id.mode_certification)).setChecked(true);
        findViewById(R.id.eventTarget).setVisibility(View.GONE);
    }
}
