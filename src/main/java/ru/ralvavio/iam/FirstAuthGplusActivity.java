package ru.ralvavio.iam;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

import ru.ralvavio.iam.helpers.Prefs;

/**
 * Google sign-in through the platform AccountManager. Answers RESULT_OK with EXTRA_SERVICE_NAME
 * "google" and ACCESS_TOKEN, or finishes without a result when there is no account or no token.
 * With PARAMETER_EXTRAS_LOGOUT set, the token handed out last is invalidated instead.
 */
public class FirstAuthGplusActivity extends IamActivity {

    public static final String PARAMETER_EXTRAS_LOGOUT = "PARAMETER_EXTRAS_LOGOUT";

    private static final String ACCOUNT_TYPE = "com.google";
    private static final String AUTH_TOKEN_TYPE =
            "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";
    private static final String PREF_LAST_TOKEN = "gplus_last_token";
    private static final int CHOOSE_ACCOUNT = 15;
    private static final String STATE_PENDING_ACCOUNT = "gplus_pending_account";

    private String pendingAccountName;

    /**
     * Same extras as FirstAuthFBActivity; the caller itself returns to the given activity.
     */
    public static Bundle getIntentExtras(String socialNetworkName,
                                         Class<?> activityToReturnTo,
                                         Bundle extrasForActivityToReturnTo) {
        return FirstAuthFBActivity.getIntentExtras(socialNetworkName, activityToReturnTo, extrasForActivityToReturnTo);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.first_auth_fb_activity);
        if (ab != null) {
            ab.hide();
        }
        // A recreated screen repeats the token request that was under way.
        if (savedInstanceState != null) {
            String accountName = savedInstanceState.getString(STATE_PENDING_ACCOUNT);
            if (accountName != null) {
                requestToken(new Account(accountName, ACCOUNT_TYPE));
            }
            return;
        }

        AccountManager am = AccountManager.get(this);
        if (getIntent().getBooleanExtra(PARAMETER_EXTRAS_LOGOUT, false)) {
            if (Prefs.containsKey(PREF_LAST_TOKEN)) {
                am.invalidateAuthToken(ACCOUNT_TYPE, Prefs.getStringProperty(PREF_LAST_TOKEN));
                Prefs.deleteKey(PREF_LAST_TOKEN);
            }
            finish();
            return;
        }

        Account[] accounts = am.getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length == 0) {
            finish();
        } else if (accounts.length == 1) {
            requestToken(accounts[0]);
        } else {
            startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
                    new String[]{ACCOUNT_TYPE}, false, null, null, null, null), CHOOSE_ACCOUNT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PENDING_ACCOUNT, pendingAccountName);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CHOOSE_ACCOUNT) {
            if (resultCode == RESULT_OK && data != null && data.hasExtra(AccountManager.KEY_ACCOUNT_NAME)) {
                requestToken(new Account(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME), ACCOUNT_TYPE));
            } else {
                finish();
            }
        }
    }

    /**
     * Passing the activity lets AccountManager show the consent screen itself when one is needed.
     */
    private void requestToken(Account account) {
        pendingAccountName = account.name;
        AccountManager.get(this).getAuthToken(account, AUTH_TOKEN_TYPE, null, this, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                String token = null;
                try {
                    token = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
                } catch (OperationCanceledException | AuthenticatorException | IOException e) {
                    e.printStackTrace();
                }
                if (token != null) {
                    Prefs.addStringProperty(PREF_LAST_TOKEN, token);
                    Intent intent = new Intent();
                    intent.putExtra(FirstAuthActivity.EXTRA_SERVICE_NAME, "google");
                    intent.putExtra(FirstAuthActivity.ACCESS_TOKEN, token);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        }, null);
    }
}
