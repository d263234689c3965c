package ru.ralvavio.iam;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.PrefsLayoutHelper;
import ru.ralvavio.iam.serverapi.ServerHelper;

public class PrefsAboutAppActivity extends IamDarkActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_activity);

        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

        buildUI();
    }

    private void buildUI() {
        ViewGroup root = (ViewGroup) findViewById(R.id.prefsContainer);
        LayoutInflater inflater = getLayoutInflater();

        // The logo is inflated with a null parent, so it gets default layout params when added to
        // the container.
        View logo = inflater.inflate(R.layout.prefs_logo, null);
        root.addView(logo);

        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.about_app_copyright, null, null);
        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.about_app_site, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
            }
        });

        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.about_turkish_translate, null, null);

        // Drop the last two characters of the version string
        String version = ServerHelper.getVersion(this);
        // Without this guard a string of length 0 or 1 would give a negative end index and make
        // substring throw. For example, a 10-character version shows its first 8 characters, while
        // "7" is shown unchanged.
        if (version.length() >= 2) {
            version = version.substring(0, version.length() - 2);
        }
        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.about_app_version, version, null);

        // The server row appears only when a node name has been saved under "CURRENT_NODE".
        // Otherwise the screen ends at the version row.
        final String node = Prefs.getStringProperty("CURRENT_NODE");
        if (node != null) {
            PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.about_app_server, node, null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean actionBarNotifications() {
        return true;
    }
}
