/*
 * Shows the license text and records the user's choice: accepting stores a flag and moves on to
 * FirstAuthActivity, while rejecting only closes the screen.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;

import java.util.Locale;

import ru.ralvavio.iam.helpers.Prefs;

public class LicenseAgreementActivity extends IamActivity {

    private AQuery aq = new AQuery(this);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_agreement_activity);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayUseLogoEnabled(true);

        // AQuery binds these buttons to the accept and reject methods by name, so those methods
        // must stay public, take no arguments and keep their names.
        aq.id(R.id.btAccept).clicked(this, "accept");
        aq.id(R.id.btReject).clicked(this, "reject");


        WebView wv = (WebView) findViewById(R.id.wbLicense);
        // Russian locales get the Russian asset; every other language falls back to English.
        if (Locale.getDefault().getLanguage().equals("ru")){
            wv.loadUrl("file:///android_asset/license_ru.html");
        } else {
            wv.loadUrl("file:///android_asset/license_en.html");
        }
    }

    public void accept() {
        // MessagesActivity reads this flag to decide whether to send the user here.
        Prefs.addBooleanProperty("license_agreement_accept", true);

        Intent intent = new Intent(this, FirstAuthActivity.class);
        startActivity(intent);
        finish();
    }

    public void reject() {
        finish();
    }
}
