/*
 * A dialog-themed activity that offers actions on one wall message: complaining about it and
 * sharing it. onCreate reads the user and message ids from the extras built by getIntentExtras,
 * loads the feed item, and wires the actions only after that load returns. The complaint screen is
 * started for a result, and onActivityResult passes a sent complaint back to the caller before
 * closing the dialog.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.AgeHelper;
import ru.ralvavio.iam.helpers.AppUtils;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.models.FeedItem;
import ru.ralvavio.iam.models.Profile;

public class WallActionsDialog extends IamDialogActivity
{

    /**
     * Request codes for child activities; COMPLAIN_ACTION_SENT is the result code, public so
     * callers can compare against it.
     */
    private static final int COMPLAIN_ACTION = 10;
    public static final int COMPLAIN_ACTION_SENT = 20;
    private static final int SHARE_ACTION = 30;

    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_MESSAGE_ID = "message_id";

    private String userId;
    private String messageId;

    @Inject private Api api;

    @InjectView(R.id.llWallActionComplain) private LinearLayout llWallActionComplain;
    @InjectView(R.id.llWallActionShare) private LinearLayout llWallActionShare;

    private FeedItem feedItem;
    /**
     * Stays empty when the item has no text, so the share body is then formatted with an empty
     * string.
     */
    private String shareText = "";

    public static Bundle getIntentExtras(String userId, String messageId)
    {
        Bundle res = new Bundle();
        res.putString(EXTRA_USER_ID, userId);
        res.putString(EXTRA_MESSAGE_ID, messageId);
        return res;
    }

    @Override
    protected boolean hasDialogTheme()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The window feature must be requested before content is set, so it comes ahead of
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wall_actions_dialog);
        DialogHelper.setTitle(this, R.string.wall_event);

        // messageId is used both to load the item and inside the share body; userId is used only
        // for the complaint screen.
        userId = getIntent().getExtras().getString(EXTRA_USER_ID);
        messageId = getIntent().getExtras().getString(EXTRA_MESSAGE_ID);

        api.loadOneFeed(messageId, new ApiCallback<FeedItem>()
        {
            @Override
            public void callback(ApiResult<FeedItem> result)
            {
                if (result.result != null)
                {
                    feedItem = result.result;
                    // The complaint action is made visible and clickable only for items whose isMe
                    // is false.
                    if(!feedItem.isMe){
                        llWallActionComplain.setVisibility(View.VISIBLE);
                        llWallActionComplain.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                startActivityForResult(WallComplainActivity.getStartIntent(WallActionsDialog.this, userId, messageId, false), COMPLAIN_ACTION);
                            }
                        });
                    }

                    // Only non-empty text replaces the empty default.
                    if(feedItem.fdata_text != null && feedItem.fdata_text.length() > 0){
                        shareText = feedItem.fdata_text;
                    }

                    llWallActionShare.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The profile request feeds only the analytics event; the share
                            // chooser is started without waiting for it.
                            api.getMyProfile(new ApiCallback<Profile>()
                            {
                                @Override
                                public void callback(ApiResult<Profile> result)
                                {
                                    FlurryAgent.logEvent("Choose to share event from the wall", AppUtils.getFlurryMap(
                                            "Gender who share", AppUtils.getFlurryGender(result.result),
                                            "Age who share", String.valueOf(AgeHelper.getAge(result.result)),
                                            "Sharing content", AppUtils.getFeedItemType(feedItem)));
                                }
                            });

                            String body = getString(R.string.wall_share_body, shareText, messageId);
                            Intent mIntent = new Intent(Intent.ACTION_SEND);
                            mIntent.setType("text/plain");
                            mIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
                            mIntent.putExtra(Intent.EXTRA_TEXT, body);
                            startActivity(Intent.createChooser(mIntent, getString(R.string.title_share)));

                            // The dialog closes right after launching the chooser, while the
                            // profile request for logging may still be pending.
                            finish();
                        }
                    });
                }
                else
                {
                    // When the item fails to load the share action is hidden and no complaint
                    // listener is ever attached.
                    llWallActionShare.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every branch finishes the dialog; only a complaint result of COMPLAIN_ACTION_SENT (20)
        // is passed on through setResult, and any other result closes the dialog without setting
        // one.
        switch (requestCode)
        {
            case COMPLAIN_ACTION:
                if (resultCode == COMPLAIN_ACTION_SENT)
                {
                    setResult(COMPLAIN_ACTION_SENT);
                }
                finish();
                break;

            case SHARE_ACTION:
                finish();
                break;

            default:
                finish();
        }
    }
}
