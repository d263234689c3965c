/*
 * Builds the account management screen with a profile visibility switch, an "unblock all users"
 * action, logout and account deletion. The screen is filled only after the profile arrives from
 * the server. Each destructive action opens a confirmation dialog from a static nested fragment
 * class, and its positive click shows a progress dialog and calls the API. The logout and delete
 * callbacks then clear the stored activation flag and the active Facebook session, and restart at
 * the first authentication screen in a fresh task. The unblock callback instead shows an info
 * alert on success.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import java.lang.ref.WeakReference;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.PrefsLayoutHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamConfirmDialog;
import ru.ralvavio.iam.widget.IamInfoAlertDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class PrefsAccountManagementActivity extends IamDarkActivity {

    /**
     * Holds the profile fetched in onCreate. The visibility switch changes it in place and sends
     * the whole object back to the server.
     */
    private Profile profile;

    @Inject
    private Api api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prefs_activity);

        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayUseLogoEnabled(true);

        // The profile is requested asynchronously. If the result is null, buildUI never runs and
        // the screen stays empty, so no row can touch a null profile.
        api.getMyProfile(new ApiCallback<Profile>() {
            @Override
            public void callback(ApiResult<Profile> result) {
                profile = result.result;
                if (profile != null) buildUI();
            }
        });
    }

    private void buildUI() {
        ViewGroup root = (ViewGroup) findViewById(R.id.prefsContainer);
        LayoutInflater inflater = getLayoutInflater();

        PrefsLayoutHelper
                .addHeader(this, inflater, root, R.string.prefs_profile_visibility);
        // A visible value of 0 means visible to everyone, so the switch starts checked for 0.
        // Toggling writes 0 for checked and 1 for unchecked, then saves with a null callback, so a
        // failed save is not reported and the local value stays changed.
        PrefsLayoutHelper.addItemWithSwitch(this, inflater, root, R.string.prefs_visible_to_all, profile.visible == 0,
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        profile.visible = isChecked ? 0 : 1;
                        api.saveMyProfile(profile, null);
                    }
                });

        PrefsLayoutHelper.addHeader(this, inflater, root, R.string.prefs_blocked_users);

        PrefsLayoutHelper.addItemWithButton(this, inflater, root, R.string.prefs_unblock_all_users, new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This overload takes a null title and the message as a ready string, while the
                // logout and delete dialogs below pass resource ids. Each confirmation is a public
                // static nested class, so the fragment manager can recreate it by class after a
                // configuration change.
                IamConfirmDialog iamConfirmDialog = IamConfirmDialog.newInstance(
                        IamConfirmDialogUnblockAllUsers.class,
                        null,
                        getString(R.string.prefs_unblock_all_users_confirmation),
                        null,
                        true,
                        getString(android.R.string.ok));

                iamConfirmDialog.show(getSupportFragmentManager(), null);
            }
        });

        PrefsLayoutHelper.addHeader(this, inflater, root, R.string.prefs_account);
        PrefsLayoutHelper.addItemWithButton(this, inflater, root, R.string.logout, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IamConfirmDialog iamConfirmDialog = IamConfirmDialog.newInstance(
                        IamConfirmDialogLogout.class,
                        R.string.logout,
                        R.string.logout_warning,
                        true,
                        getString(android.R.string.ok));

                iamConfirmDialog.show(getSupportFragmentManager(), null);
            }
        });

        // addItemWithButton returns the row view. The separator inside this last row is hidden so
        // no divider is drawn below the final item.
        PrefsLayoutHelper.addItemWithButton(this, inflater, root, R.string.prefs_delete_account, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        IamConfirmDialog iamConfirmDialog = IamConfirmDialog.newInstance(
                                IamConfirmDialogDeleteAccount.class,
                                R.string.prefs_delete_account,
                                R.string.prefs_delete_account_warning,
                                true,
                                getString(android.R.string.ok));

                        iamConfirmDialog.show(getSupportFragmentManager(), null);
                    }
                }
        ).findViewById(R.id.separator).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Confirms logout. It records the yes or no choice as an analytics event, and on yes it signs
     * the user out on the server before sending them back to the first authentication screen.
     */
    public static class IamConfirmDialogLogout extends IamConfirmDialog {
        WeakReference<Activity> activity;

        @Inject
        private Api api;

        @Override
        public void onPositiveClick() {

            FlurryAgent.logEvent("User quit", AppUtils.getFlurryMap("Log out", "yes"));

            // The activity is held weakly, so the pending request does not keep a destroyed
            // activity alive. If it has been collected by the time the callback runs, the redirect
            // is skipped.
            activity = new WeakReference<Activity>(getActivity());

            // The progress dialog is shown under a tag taken from DialogHelper for the current
            // fragment manager. It is dismissed in the callback whatever the outcome.
            final IamProgressDialogFragment dialog =
                    IamProgressDialogFragment
                            .newInstance(2, R.string.loading);
            dialog.show(getActivity().getSupportFragmentManager(),
                    DialogHelper.getTagOfRemovableDialog(getActivity().getSupportFragmentManager()));


            api.logout(new ApiCallbackWithCodesProcessing<Boolean>(IamConfirmDialogLogout.this) {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    // The base callback handles the response codes, with this dialog passed to its
                    // constructor, before the success check below.
                    super.callback(result);

                    Activity act = activity.get();
                    // Only an explicit true result counts as success, so a null result or false
                    // leaves the user logged in on this screen. CLEAR_TOP together with NEW_TASK
                    // starts the auth screen, and finishing the activity removes this screen.
                    if (result.result != null && result.result && act != null) {
                        Prefs.deleteKey("profile_is_activated");
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                        Intent i = new Intent(act, FirstAuthActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(i);

                        act.finish();
                    }
                    // Dismissal tolerates state exceptions, because the callback can arrive after
                    // the activity has saved its state or gone away.
                    dialog.dismissCatchingAllStateExceptions();
                }
            });
        }

        @Override
        public void onNegativeClick() {
            FlurryAgent.logEvent("User quit", AppUtils.getFlurryMap("Log out", "no"));
        }
    }

    /**
     * Same flow as logout, but it calls deleteUser and logs "Delete profile" events. Success
     * likewise clears the activation flag and the Facebook session, then restarts at the auth
     * screen.
     */
    public static class IamConfirmDialogDeleteAccount extends IamConfirmDialog {
        WeakReference<Activity> activity;

        @Inject
        private Api api;

        @Override
        public void onPositiveClick() {

            FlurryAgent.logEvent("User quit", AppUtils.getFlurryMap("Delete profile", "yes"));

            activity = new WeakReference<Activity>(getActivity());

            final IamProgressDialogFragment dialog =
                    IamProgressDialogFragment
                            .newInstance(2, R.string.loading);
            dialog.show(getActivity().getSupportFragmentManager(),
                    DialogHelper.getTagOfRemovableDialog(getActivity().getSupportFragmentManager()));


            api.deleteUser(new ApiCallbackWithCodesProcessing<Boolean>(IamConfirmDialogDeleteAccount.this) {
                @Override
                public void callback(ApiResult<Boolean> result) {
                    super.callback(result);

                    Activity act = activity.get();
                    if (result.result != null && result.result && act != null) {
                        Prefs.deleteKey("profile_is_activated");
                        Session session = Session.getActiveSession();
                        if (session != null) {
                            session.closeAndClearTokenInformation();
                        }
                        Intent i = new Intent(act, FirstAuthActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        act.startActivity(i);

                        act.finish();
                    }
                    dialog.dismissCatchingAllStateExceptions();
                }
            });
        }

        @Override
        public void onNegativeClick() {
            FlurryAgent.logEvent("User quit", AppUtils.getFlurryMap("Delete profile", "no"));
        }
    }

    /**
     * Unblocks all users without an analytics event and without a negative-click handler. On
     * success it stays on this screen and only shows a confirmation alert.
     */
    public static class IamConfirmDialogUnblockAllUsers extends IamConfirmDialog {
        WeakReference<FragmentActivity> activity;

        @Inject
        private Api api;

        @Override
        public void onPositiveClick() {

            activity = new WeakReference<FragmentActivity>(getActivity());

            final IamProgressDialogFragment dialog =
                    IamProgressDialogFragment
                            .newInstance(2, R.string.loading);
            dialog.show(getActivity().getSupportFragmentManager(),
                    DialogHelper.getTagOfRemovableDialog(getActivity().getSupportFragmentManager()));

            api.unblockAllUsers(new ApiCallbackWithCodesProcessing<Boolean>(IamConfirmDialogUnblockAllUsers.this) {
                @Override
                public void callback(ApiResult<Boolean> result) {

                    super.callback(result);

                    FragmentActivity act = activity.get();

                    // The progress dialog is dismissed before the success check, so it closes even
                    // on failure. The alert then needs the activity to still exist, because it is
                    // shown through that activity's fragment manager.
                    dialog.dismissCatchingAllStateExceptions();
                    Log.i("-TAG-", "result = " + result.result + "   " + act);
                    if (result.result != null && result.result && act != null) {
                        IamInfoAlertDialog
                                .newInstance(R.string.prefs_users_unblocked)
                                .showCatchingAllStateExceptions(
                                        act.getSupportFragmentManager(), null);
                    }
                }
            });
        }
    }
}
