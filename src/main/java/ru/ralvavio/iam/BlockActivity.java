/*
 * Dialog for blocking one user whose id arrives as an intent extra. Cancel just closes it. OK
 * sends a block request through the injected Api and closes only on success. The complain button
 * hands over to ComplainActivity for the same user, then closes.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.androidquery.AQuery;
import com.google.inject.Inject;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;

/**
 * Диалог пожаловаться/заблокировать
 *
 */
public class BlockActivity extends IamDialogActivity {

    public static final String PARAM_USER_ID = "userId";

    private AQuery aq = new AQuery(this);

    private String userId;

    @Inject
    private Api api;

    /**
     * Builds the intent this screen expects; onCreate reads the id from the extras and fails if no
     * extras bundle was attached.
     */
    public static Intent getStartIntent(Context context, String userId) {
        Intent i = new Intent(context, BlockActivity.class);
        i.putExtra(PARAM_USER_ID, userId);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.block_activity);

        userId = getIntent().getExtras().getString(PARAM_USER_ID);

        aq.id(R.id.btnCancel).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        aq.id(R.id.btnOk).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                okClicked();
            }
        });

        aq.id(R.id.btComplain).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(ComplainActivity.getStartIntent(BlockActivity.this, userId, true));
                finish();
            }
        });

    }

    public void okClicked() {
        // Sends the request with null as the second argument and true as the third. super.callback
        // runs first so the shared response-code handling sees every result. The dialog finishes
        // only when result is Boolean true; null or false leaves it open and logs.
        api.complain(userId, null, true, new ApiCallbackWithCodesProcessing<Boolean>(getSupportFragmentManager()) {

            @Override
            public void callback(ApiResult<Boolean> result) {
                super.callback(result);

                if (result.result != null && result.result) {
                    finish();
                } else {
                    Log.i("-TAG-", "Error block user");
                }
            }
        });
    }

    @Override
    protected boolean canSetThemeProgrammatically() {
        return false;
    }
}
