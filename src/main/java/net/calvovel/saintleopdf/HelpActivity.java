/*
 * Shows the help layout. Its Continue button starts ControllerActivity and finishes this screen,
 * so Back from the main screen does not return to help.
 */
package net.calvovel.saintleopdf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/** The help screen shown after login; Continue leads on to the main screen. */
public class HelpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.help_continue).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, ControllerActivity.class));
                finish();
            }
        });
    }
}
