/*
 * Shows a single gift and, in edit mode, lets the owner make it private or delete it. The
 * launching intent carries the gift's id, sender and recipient ids, privacy flag, comment and
 * image URL. Either getIntentBundle overload builds these extras, and onCreate copies them into
 * fields before loadGift asks the Api for the gift's avatars by recipient and sender. In edit
 * mode, the custom Done button either closes the screen or calls makePrivate. The delete button
 * opens a confirmation dialog subclass, and that subclass calls back into
 * deleteGiftOnConfirmation. User and profile change events reload the gift when either party
 * changed.
 */
package ru.ralvavio.iam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.androidquery.AQuery;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.GiftViewResult;
import ru.ralvavio.iam.dbmodels.GiftModel;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.helpers.DialogHelper;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;
import ru.ralvavio.iam.widget.IamConfirmDialog;
import ru.ralvavio.iam.widget.IamProgressDialogFragment;

public class GiftViewActivity extends IamActivity {

  public static final String PARAM_GIFT_ID = "PARAM_GIFT_ID";
  public static final String PARAM_FROM_ID = "PARAM_FROM_ID";
  public static final String PARAM_TO_ID = "PARAM_TO_ID";
  public static final String PARAM_PRIVATE = "PARAM_PRIVATE";
  public static final String PARAM_COMMENT = "PARAM_COMMENT";
  public static final String PARAM_GIFT_URL = "PARAM_GIFT_URL";
  public static final String PARAM_IN_EDIT_MODE = "PARAM_IN_EDIT_MODE";
  /**
   * Bound to this activity; used here only to load the gift picture into ivGift.
   */
  private AQuery aq = new AQuery(this);

  /**
   * Packs a GiftModel into the extras read by onCreate; any nonzero privateGift becomes true.
   */
  public static Bundle getIntentBundle(GiftModel gift, boolean inEditMode) {
    Bundle b = new Bundle();
    b.putString(PARAM_GIFT_ID, gift.id);
    b.putBoolean(PARAM_IN_EDIT_MODE, inEditMode);
    b.putBoolean(PARAM_PRIVATE, gift.privateGift != 0);
    b.putString(PARAM_FROM_ID, gift.fromUser);
    b.putString(PARAM_TO_ID, gift.toUser);
    b.putString(PARAM_COMMENT, gift.comment);
    b.putString(PARAM_GIFT_URL, gift.url);
    return b;
  }

  /**
   * Same keys as the GiftModel overload, but the id comes from uid and the parties from from_id
   * and to_id.
   */
  public static Bundle getIntentBundle(MessageModel gift, boolean inEditMode) {
    Bundle b = new Bundle();
    b.putString(PARAM_GIFT_ID, gift.uid);
    b.putBoolean(PARAM_IN_EDIT_MODE, inEditMode);
    b.putBoolean(PARAM_PRIVATE, gift.privateGift != 0);
    b.putString(PARAM_FROM_ID, gift.from_id);
    b.putString(PARAM_TO_ID, gift.to_id);
    b.putString(PARAM_COMMENT, gift.comment);
    b.putString(PARAM_GIFT_URL, gift.url);
    return b;
  }

  @Inject
  private Api api;

  /**
   * Copied from the intent in onCreate, so the comment, picture and privacy shown come from the
   * launcher rather than from the server reply.
   */
  private String giftId;
  private boolean inEditMode;
  private boolean privateGift;
  private String fromId;
  private String toId;
  private String comment;
  private String url;

  @InjectView(R.id.privateStatusContainer)
  private ViewGroup privateStatusContainer;

  @InjectView(R.id.ivGift)
  private ImageView ivGift;

  @InjectView(R.id.btnDelete)
  private ImageButton btnDelete;

  @InjectView(R.id.tvComment)
  private TextView tvComment;

  /**
   * Переключатель между публичным и приватным видом
   */
  @InjectView(R.id.btnPublicGift)
  private ImageButton btnPublicGift;

  /**
   * Аватарка пользователя, подарившего подарок
   */
  @InjectView(R.id.ivAvatar)
  private ImageButton ivAvatar;

  /**
   * Надпись "Приватный"
   */
  @InjectView(R.id.tvPrivate)
  private TextView tvPrivate;

  @InjectView(R.id.privateSwitch)
  private View privateSwitch;

  /**
   * Replaced by every successful loadGift; only the avatars and the sender's sex are read from it.
   */
  private GiftViewResult mGift;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.gift_view_activity);
    // Content stays behind the loading view until loadGift receives a non-null result.
    LayoutHelper.hideContentShowLoading(this);

    ActionBar ab = getSupportActionBar();

    giftId = getIntent().getStringExtra(PARAM_GIFT_ID);
    inEditMode = getIntent().getBooleanExtra(PARAM_IN_EDIT_MODE, false);
    privateGift = getIntent().getBooleanExtra(PARAM_PRIVATE, false);
    fromId = getIntent().getStringExtra(PARAM_FROM_ID);
    toId = getIntent().getStringExtra(PARAM_TO_ID);
    comment = getIntent().getStringExtra(PARAM_COMMENT);
    url = getIntent().getStringExtra(PARAM_GIFT_URL);

    if (inEditMode) {
      LayoutInflater inflater = LayoutInflater.from(this);
      View actionBar = inflater.inflate(R.layout.profile_action_bar, null);
      ab.setCustomView(actionBar);

      ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

      View btnDone = actionBar.findViewById(R.id.btnDone);
      btnDone.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The toggle being selected means public, so the server call happens only when a gift
          // that arrived public has been switched off; every other case closes without saving.
          if (inEditMode && !privateGift && !btnPublicGift.isSelected()) {
            makePrivate();
          } else {
            finish();
          }
        }
      });
    } else {
      ab.setDisplayShowHomeEnabled(true);
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setDisplayUseLogoEnabled(true);
    }

    tvComment.setTypeface(FontsHelper.robotoRegular());
    ((TextView) findViewById(R.id.tvLabelPrivate)).setTypeface(FontsHelper.robotoBlack());
    ((TextView) findViewById(R.id.tvLabelPublic)).setTypeface(FontsHelper.robotoBlack());

    btnPublicGift.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Flips the state locally only; it reaches the server through the Done button.
        btnPublicGift.setSelected(!btnPublicGift.isSelected());
      }
    });

    btnDelete.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        deleteGift();
      }
    });

    loadGift();
  }

  private void loadGift() {
    // Looks the gift up by recipient and sender ids, not by giftId; a null result leaves the
    // loading view showing.
    api.getUserGift(toId, fromId, new ApiCallbackWithCodesProcessing<GiftViewResult>(this) {
      @Override
      public void callback(ApiResult<GiftViewResult> result) {
        super.callback(result);
        if (result.result != null) {
          LayoutHelper.hideLoadingShowContent(GiftViewActivity.this);
          mGift = result.result;
          if (mGift.toAvatar != null) {
            ImageHelper.setBlurBackground(mGift.toAvatar, (ImageView) findViewById(R.id.ivBackground));
          }
          // Rounded photo size is the avatar's layout width minus its horizontal padding, e.g. 100
          // px wide with 10 px each side gives 80 px.
          int photoSise = ivAvatar.getLayoutParams().width - ivAvatar.getPaddingLeft() - ivAvatar.getPaddingRight();
          if (mGift.fromAvatar != null) {
            ImageHelper.setUserRoundedPhoto(photoSise, mGift.fromAvatar, ivAvatar, null);
          } else {
            // Without a sender avatar, a default round avatar is picked by the sender's sex.
            ivAvatar.setImageBitmap(ImageHelper.getDefaultRoundAvatar(mGift.fromSex, true));
          }

          if (!TextUtils.isEmpty(comment)) {
            tvComment.setText(comment);
          } else {
            tvComment.setVisibility(View.GONE);
          }

          // Loads the picture with memory and file caching enabled and an aspect ratio of 1.0.
          aq.id(ivGift).image(url, true, true, 0, 0, null, -2, 1.0f);

          // A private gift hides the switch and keeps the Private label; a public one starts with
          // the toggle selected and hides the label.
          if (privateGift) {
            privateSwitch.setVisibility(View.GONE);
          } else {
            btnPublicGift.setSelected(true);
            tvPrivate.setVisibility(View.GONE);
          }

          // Outside edit mode there is no delete button, and a public gift shows no privacy block
          // at all, while a private one still shows its label.
          if (!inEditMode) {
            btnDelete.setVisibility(View.GONE);
            if (!privateGift) {
              privateStatusContainer.setVisibility(View.GONE);
            }
          }

          // у подаренных подарков дарившего можно посмотреть
          if (mGift.fromAvatar != null) {
            // Opens OneUserActivity for the sender, passing fromId both as the single entry of ids
            // and as userId.
            ivAvatar.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (mGift != null) {
                  Intent intent = new Intent(GiftViewActivity.this, OneUserActivity.class);
                  ArrayList<String> ids = new ArrayList<String>();
                  String id = fromId;
                  ids.add(id);
                  intent.putExtra("ids", ids);
                  intent.putExtra("userId", id);
                  startActivity(intent);
                }
              }
            });
          }
        }
      }
    });
  }

  private void makePrivate() {
    // The progress dialog is shown allowing state loss, so it can be shown even after the
    // activity's state has been saved.
    IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.saving);
    dialog.showAllowingStateLoss(getSupportFragmentManager(), DialogHelper.getTagOfRemovableDialog(getSupportFragmentManager()));
    // Sends a one-element list; only a true result sets RESULT_OK and closes, while false or null
    // leaves the screen open.
    api.makeGiftsPrivate(Arrays.asList(giftId), new ApiCallbackWithCodesProcessing<Boolean>(this) {
      @Override
      public void callback(ApiResult<Boolean> result) {
        super.callback(result);
        if (result.result != null) {
          if (result.result) {
            setResult(Activity.RESULT_OK);
            finish();
          }
        }
      }
    });
  }

  private void deleteGift() {
    // The class argument decides which subclass handles the positive button, so confirming routes
    // to IamConfirmDialogDelete.
    IamConfirmDialog dialog = IamConfirmDialog.newInstance(IamConfirmDialogDelete.class,
      null, getString(R.string.gift_delete_warning), null, true, getString(android.R.string.ok));
    dialog.show(getSupportFragmentManager(), null);
  }

  /**
   * Static so the fragment framework can recreate it without an outer instance; it reaches the
   * activity through getActivity when clicked.
   */
  public static class IamConfirmDialogDelete extends IamConfirmDialog {
    @Override
    public void onPositiveClick() {
      // Skips the call when the dialog is no longer attached to an activity.
      if (getActivity() != null) {
        ((GiftViewActivity) getActivity()).deleteGiftOnConfirmation();
      }
    }
  }

  /**
   * Public because the confirmation dialog calls it; it follows the same pattern as makePrivate
   * but deletes the gift.
   */
  public void deleteGiftOnConfirmation() {
    IamProgressDialogFragment dialog = IamProgressDialogFragment.newInstance(2, R.string.loading);
    dialog.showAllowingStateLoss(getSupportFragmentManager(), DialogHelper.getTagOfRemovableDialog(getSupportFragmentManager()));
    api.deleteGifts(Arrays.asList(giftId), new ApiCallbackWithCodesProcessing<Boolean>(this) {
      @Override
      public void callback(ApiResult<Boolean> result) {
        super.callback(result);
        if (result.result != null) {
          if (result.result) {
            setResult(Activity.RESULT_OK);
            finish();
          }
        }
      }
    });
  }

  @Override
  protected boolean actionBarNotifications() {
    return true;
  }

  @Override
  protected void onUsersChanged(List<User> changedUsers) {
    // Reloads when either the recipient or the sender appears among the changed users.
    if (UserHelper.findUserInList(changedUsers, toId) != null || UserHelper.findUserInList(changedUsers, fromId) != null) {
      loadGift();
    }
  }

  @Override
  protected void onMyProfileChanged(Profile newProfile) {
    // Reloads when the current user's own profile is either party to the gift.
    if (toId.equals(newProfile.id) || fromId.equals(newProfile.id)) {
      loadGift();
    }
  }
}
