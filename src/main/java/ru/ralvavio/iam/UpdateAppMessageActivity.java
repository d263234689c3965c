/*
 * Shows an update-required message whose button opens the app's store listing through the market:
 * URI scheme. RoboGuice injects the button once setContentView runs, so it is ready when the
 * listener is attached. If no installed app handles that scheme, the ActivityNotFoundException is
 * caught and the tap has no effect.
 */
package ru.ralvavio.iam;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import roboguice.inject.InjectView;

public class UpdateAppMessageActivity extends ErrorActivity {

    @InjectView(R.id.btUpdate)
    Button btUpdate;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.update_message_activity);

        btUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.ralvavio.iam"));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the market: scheme; stay on this screen.
                }
            }
        });
    }
}
