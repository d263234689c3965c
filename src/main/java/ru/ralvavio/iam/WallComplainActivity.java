/*
 * Confirmation dialog for reporting a wall message. The caller supplies the author and message ids
 * through getStartIntent. OK sends the complaint and closes only when the server answers true,
 * with a toast and the result code COMPLAIN_ACTION_SENT; Cancel closes at once. Opening,
 * confirming and cancelling each fetch the user's profile and then the message, to log a Flurry
 * event tagged with gender, age and content type.
 */
package ru.ralvavio.iam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.widget.IamToastImage;

public class WallComplainActivity extends IamDialogActivity {
    public static final String PARAM_USER_ID = "user_id";

    public static final String PARAM_MESSAGE_ID = "message_id";

    @Inject private Api api;
    @InjectView(R.id.btnOk) private Button btnOk;
    @InjectView(R.id.btnCancel) private Button btnCancel;

    private String userId;
    private String messageId;
    private Profile profile;

    private FeedItem feedItem;

    /**
     * Puts both ids under PARAM_USER_ID and PARAM_MESSAGE_ID, which onCreate reads back from the
     * extras.
     */
    public static Intent getStartIntent(Context context, String userId, String messageId, boolean blockChecked) {
        final Intent result = new Intent(context, WallComplainActivity.class);
        result.putExtra(PARAM_USER_ID, userId);
        result.putExtra(PARAM_MESSAGE_ID, messageId);
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wall_complain_activity);

        // The feed lookup is nested in the profile callback because the event needs both the
        // profile and the item; if either lookup returns null, no event is logged.
        api.getMyProfile(new ApiCallback<Profile>() {
            @Override public void callback(ApiResult<Profile> result) {
                if(result.result != null) {
                    profile = result.result;

                    api.loadOneFeed(messageId, new ApiCallback<FeedItem>() {
                        @Override public void callback(ApiResult<FeedItem> result) {

                            if(result.result != null) {
                                feedItem = result.result;
                                FlurryAgent.logEvent("Choose to complaint on event", AppUtils.getFlurryMap("Gender who complain", AppUtils.getFlurryGender(profile),
                                        "Age who complaint", String.valueOf(AgeHelper.getAge(profile)), "Content complant", AppUtils.getFeedItemType(feedItem)));
                            }
                        }
                    });

                }

            }
        });

        // getExtras() must be non-null here, so the activity has to be started with an intent that
        // carries these extras, such as one from getStartIntent.
        userId = getIntent().getExtras().getString(PARAM_USER_ID);
        messageId = getIntent().getExtras().getString(PARAM_MESSAGE_ID);


        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an explicit true result shows the toast and closes. False or null leaves
                // the dialog open, and the OK button can be pressed again.
                api.addComplainFeedMessage(userId, messageId, new ApiCallback<Boolean>() {
                    @Override
                    public void callback(ApiResult<Boolean> result) {
                        if(result.result != null && result.result) {
                            // The profile and message are fetched again at confirm time so the
                            // logged event describes the state at the moment of confirming.
                            api.getMyProfile(new ApiCallback<Profile>() {
                                @Override public void callback(ApiResult<Profile> result) {
                                    if(result.result != null) {
                                        profile = result.result;

                                        api.loadOneFeed(messageId, new ApiCallback<FeedItem>() {
                                            @Override public void callback(ApiResult<FeedItem> result) {

                                                if(result.result != null) {
                                                    feedItem = result.result;
                                                    FlurryAgent.logEvent("Wish to complaint - ok", AppUtils.getFlurryMap("Gender who complain", AppUtils.getFlurryGender(profile),
                                                            "Age who complaint", String.valueOf(AgeHelper.getAge(profile)), "Content complant", AppUtils.getFeedItemType(feedItem)));
                                                }
                                            }
                                        });

                                    }

                                }
                            });

                            new IamToastImage(App.getContext()).show(R.drawable.complain_toast);
                            // COMPLAIN_ACTION_SENT lets the caller tell an accepted complaint apart
                            // from a plain close, which leaves the default RESULT_CANCELED.
                            setResult(WallActionsDialog.COMPLAIN_ACTION_SENT);
                            finish();
                        }
                    }
                });
            }

        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cancel event is logged from asynchronous callbacks, and finish() below runs
                // without waiting for them.
                api.getMyProfile(new ApiCallback<Profile>() {
                    @Override public void callback(ApiResult<Profile> result) {
                        if(result.result != null) {
                            profile = result.result;

                            api.loadOneFeed(messageId, new ApiCallback<FeedItem>() {
                                @Override public void callback(ApiResult<FeedItem> result) {

                                    if(result.result != null) {
                                        feedItem = result.result;
                                        FlurryAgent.logEvent("Wish to complaint - Cancel", AppUtils.getFlurryMap("Gender who complain", AppUtils.getFlurryGender(profile),
                                                "Age who complaint", String.valueOf(AgeHelper.getAge(profile)), "Content complant", AppUtils.getFeedItemType(feedItem)));
                                    }
                                }
                            });

                        }

                    }
                });
                finish();
            }

        });
    }

    @Override protected boolean canSetThemeProgrammatically() {
        return false;
    }
}
