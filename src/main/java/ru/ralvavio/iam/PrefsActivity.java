/*
 * Builds the main settings screen as a list of grouped rows. The groups are account (management,
 * social networks, auth code), application (color theme, units, notifications) and about (about
 * page, feedback link). Most rows open another activity, while the theme and units rows open list
 * dialogs implemented as static nested fragments. Those dialogs reach the running screen through
 * the static instance field: they store the choice in Prefs and call recreate, which restarts the
 * activity without animation so buildUI runs again with the new values.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.google.inject.Inject;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.PrefsLayoutHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamDialogFragment;

public class PrefsActivity extends IamDarkActivity {

    private View themeItem;
    private Profile profile;

    @Inject
    private Api api;

    private String applicationVersion;
    private ActionBar ab;

    /**
     * The static nested dialogs cannot use an outer-instance reference, so they read this field
     * instead. onCreate sets it, and onDestroy clears it only if it still points at the instance
     * being destroyed.
     */
    private static PrefsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.prefs_activity);

        // This class keeps its own action bar field, taken from getSupportActionBar before it is
        // configured.
        ab = getSupportActionBar();
        ab.setDisplayShowHomeEnabled(false);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

        buildUI();
    }

    /**
     * overridePendingTransition(0, 0) cancels the enter and exit animations. The call sits in its
     * own class, so it is resolved only when invoked behind the SDK_INT checks in recreate.
     */
    private static final class OverridePendingTransition {
        static void invoke(Activity activity) {
            activity.overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the social networks row is started for a result, and the request code is not
        // checked. Calling setContentView again replaces the old hierarchy, so buildUI fills an
        // empty container instead of appending a second copy of every row.
        if (resultCode == RESULT_OK) {
            setContentView(R.layout.prefs_activity);
            buildUI();
        }
    }

    private void buildUI() {
        ViewGroup root = (ViewGroup) findViewById(R.id.prefsContainer);
        LayoutInflater inflater = getLayoutInflater();

        PrefsLayoutHelper
                .addHeader(this, inflater, root, R.string.prefs_account);
        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.prefs_manage_account, null, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(PrefsActivity.this, PrefsAccountManagementActivity.class);
                startActivity(intent);
            }
        });

        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.social_networks,
                null, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(PrefsActivity.this, PrefsAuthActivity.class);
                        // Request code 0 here is what sends a RESULT_OK back through
                        // onActivityResult and rebuilds the screen.
                        startActivityForResult(intent, 0);
                    }
                });

        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.auth_code,
                null, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(PrefsActivity.this, PrefsAuthCodeActivity.class);
                        startActivity(intent);
                    }
                });

        PrefsLayoutHelper
                .addHeader(this, inflater, root, R.string.ab_title_prefs_app);
        themeItem = PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.color_theme, null, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ThemeDialog().showAllowingStateLoss(getSupportFragmentManager(), null);
            }
        });
        // The units subtitle is read once, during the build. It changes only when the screen is
        // rebuilt, which UnitsDialog triggers by calling recreate.
        String currentUnitSystem = UnitsHelper.getCurrentUnitSystemTitle();
        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.prefs_units, currentUnitSystem, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new UnitsDialog().showAllowingStateLoss(getSupportFragmentManager(), null);
            }
        });
        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.prefs_notifications,
                null, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(PrefsActivity.this, PrefsNotificationsActivity.class);
                        startActivity(intent);
                    }
                });

        PrefsLayoutHelper
                .addHeader(this, inflater, root, R.string.about_app);
        PrefsLayoutHelper.addClickableItem(this, inflater, root, R.string.about_app,
                null, new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        Intent intent = new Intent(PrefsActivity.this, PrefsAboutAppActivity.class);
                        startActivity(intent);
                    }
                });
        // This is the last row, so its separator is hidden. The feedback URL comes from a string
        // resource and opens in whatever app handles ACTION_VIEW.
        PrefsLayoutHelper.addItemWithButton(this, inflater, root, R.string.about_app_feedback, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_plus_url))));
            }
        }).findViewById(R.id.separator).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // recreate starts the new instance before finishing this one, and the new onCreate can run
        // before this onDestroy. The identity check stops the old instance from clearing the
        // reference to the new one.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    protected boolean actionBarNotifications() {
        return true;
    }

    /**
     * The chosen theme number is saved first, so the restarted instance reads it when it is
     * created.
     */
    protected void applyTheme(int theme) {
        Prefs.addIntProperty("current_color_theme", theme);
        recreate();
    }

    // Restarts the activity without transition animations
    @Override
    public void recreate() {
        // The activity relaunches its own starting intent, so any extras carry over. NO_ANIMATION
        // plus the zero-transition override after both startActivity and finish make the swap look
        // like an in-place refresh.
        Intent intent = getIntent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
            OverridePendingTransition.invoke(this);
        }
        finish();
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR) {
            OverridePendingTransition.invoke(this);
        }
    }

    public static class ThemeDialog extends IamDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] items = new String[]{
                    getString(R.string.color_theme_red),
                    getString(R.string.color_theme_blue),
                    getString(R.string.color_theme_green),
                    getString(R.string.color_theme_yellow)};

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.color_theme);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The list position maps to the stored theme value plus one: red (0) stores 1,
                    // blue 2, green 3 and yellow 4. For example, tapping green at position 2 calls
                    // applyTheme(3), which saves it and restarts the screen.
                    switch (item) {
                        case 0: {
                            instance.applyTheme(1);
                            dismiss();
                            break;
                        }
                        case 1: {
                            instance.applyTheme(2);
                            dismiss();
                            break;
                        }
                        case 2: {
                            instance.applyTheme(3);
                            dismiss();
                            break;
                        }
                        case 3: {
                            instance.applyTheme(4);
                            dismiss();
                            break;
                        }
                    }
                }
            });
            return builder.create();
        }
    }

    public static class UnitsDialog extends IamDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final String[] items = new String[]{
                    getString(R.string.prefs_units_values_metric),
                    getString(R.string.prefs_units_values_imperial)};

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_item, items);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.prefs_units);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Metric at position 0 stores 1 under "UNITS_KEY" and imperial at position 1
                    // stores 2. recreate then rebuilds the screen, so the units row re-reads its
                    // title from UnitsHelper.
                    switch (item) {
                        case 0: {
                            Prefs.addIntProperty("UNITS_KEY", 1);
                            instance.recreate();
                            dismiss();
                            break;
                        }
                        case 1: {
                            Prefs.addIntProperty("UNITS_KEY", 2);
                            instance.recreate();
                            dismiss();
                            break;
                        }
                    }
                }
            });
            return builder.create();
        }
    }
}
