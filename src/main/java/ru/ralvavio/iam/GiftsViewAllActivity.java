/*
 * Shows a user's gifts in a paged three-column grid. loadGifts appends pages of GIFTS_PER_PAGE
 * items fetched from the Api, starting at the number of items already held. It runs from onCreate
 * and again whenever AQuery reports the grid scrolled to the bottom. mInProgress keeps one request
 * in flight, and an empty page stops further paging. A GiftsChangedEvent for this user switches to
 * a full reload that replaces the list once its reply arrives. The send button opens the gift
 * chooser directly, or the first-auth screen when the profile is not activated.
 */
package ru.ralvavio.iam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.ralvavio.iam.adapters.GiftsAdapter;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallbackWithCodesProcessing;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.api.UserGiftsResult;
import ru.ralvavio.iam.events.GiftsChangedEvent;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.GiftUser;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class GiftsViewAllActivity extends IamActivity {

  /**
   * Page size for scrolling, and also the minimum limit of a full reload.
   */
  public static final int GIFTS_PER_PAGE = 40;

  public static final String PARAM_USER_ID = "PARAM_USER_ID";
  public static final String PARAM_MY_GIFTS = "PARAM_MY_GIFTS";

  private String userId;
  private boolean myGifts;

  private GiftsAdapter mAdapter;

  private AQuery aq = new AQuery(this);

  @Inject
  private Api api;

  @InjectView(R.id.gridView)
  private GridView gridView;

  @InjectView(R.id.btnSendGift)
  private Button btnSendGift;

  @InjectView(R.id.giftsCount)
  private TextView giftsCount;

  /**
   * Set by a change event so that the next load starts at offset 0 and replaces mItems.
   */
  private boolean mUpdatingList;
  private boolean mInProgress;
  private List<GiftUser> mItems = new ArrayList<GiftUser>();
  /**
   * Set by an empty page; while true, loadGifts does nothing until a change event clears it.
   */
  private boolean mAllItemsLoaded = false;

  public static Bundle getIntentExtras(String userId, boolean myGifts) {
    Bundle b = new Bundle();
    b.putString(PARAM_USER_ID, userId);
    b.putBoolean(PARAM_MY_GIFTS, myGifts);
    return b;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Must be requested before the content view is set, so it precedes super.onCreate.
    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

    super.onCreate(savedInstanceState);
    setContentView(R.layout.gifts_view_all_activity);
    setSupportProgressBarIndeterminateVisibility(false);

    ab.setDisplayShowHomeEnabled(true);
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setDisplayUseLogoEnabled(true);

    userId = getIntent().getStringExtra(PARAM_USER_ID);
    myGifts = getIntent().getBooleanExtra(PARAM_MY_GIFTS, false);

    // background
    if (myGifts) {
      ImageHelper.setBlurBackgroundWithMyProfile((ImageView) findViewById(R.id.ivBackground), null);
    } else {
      ImageHelper.setBlurBackgroundWithUser(userId, (ImageView) findViewById(R.id.ivBackground), null);
    }

    // send gift button
    if (myGifts) {
      btnSendGift.setVisibility(View.GONE);
    } else {
      btnSendGift.setTypeface(FontsHelper.robotoRegular());
      btnSendGift.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Without this preference key, the user first goes through FirstAuthActivity, which
          // receives the chooser class and its extras.
          if (Prefs.containsKey("profile_is_activated")) {
            Intent intent = new Intent(GiftsViewAllActivity.this, GiftChooserActivity.class);
            intent.putExtras(GiftChooserActivity.getIntentBundle(userId, false));
            startActivity(intent);
          } else {
            EasyTracker.getTracker().sendEvent("create profile",
              "create", "button send gift on All gifts activity", null);
            Intent intent = new Intent(GiftsViewAllActivity.this, FirstAuthActivity.class);
            intent.putExtra("activity_to_return_to", GiftChooserActivity.class);
            Bundle extras = GiftChooserActivity.getIntentBundle(userId, false);
            intent.putExtra("extras_of_activity_to_return_to", extras);
            startActivity(intent);
          }
        }
      });
    }

    mAdapter = new GiftsAdapter(this, mItems, myGifts);
    gridView.setAdapter(mAdapter);
    ((AQuery) aq.id(gridView)).scrolledBottom(GiftsViewAllActivity.this, "loadGifts");

    loadGifts();

    // Waits for a layout with a real width, then removes itself so that cell sizing runs once.
    gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        if (gridView.getWidth() > 0) {
          gridView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          // размер окна вывода - размеры gridview;
          int width = (gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight()) / 3;
          width -= getResources().getDimensionPixelSize(R.dimen.gift_grid_item_space) * 2;
          mAdapter.setGiftWidth(width);
          mAdapter.notifyDataSetChanged();
        }
      }
    });
  }

  public void loadGifts() {
    // Drops calls while a request is running or after paging has ended.
    if (!mInProgress && !mAllItemsLoaded) {
      mInProgress = true;
      setSupportProgressBarIndeterminateVisibility(true);
      // E.g. with 100 items held, a normal load asks for offset 100 and limit 40, while a full
      // reload asks for offset 0 and limit max(40, 100) = 100.
      int offset = mUpdatingList ? 0 : mItems.size();
      // при обновлении списка надо загрузить все подаренные подарки
      // для достижения этой цели загрузим область данных, размер которой равен текущей
      // прокрутке списка и/или минимальному размера страницы в зависимости от того,
      // что больше
      int limit = mUpdatingList ? Math.max(GIFTS_PER_PAGE, mItems.size()) : GIFTS_PER_PAGE;
      // Captures whether this request was a full reload, so its reply can be told apart from a
      // page requested before the change event.
      final boolean updating = mUpdatingList;
      api.getUserGifts(userId, false, offset, limit, new ApiCallbackWithCodesProcessing<UserGiftsResult>(this) {
        @Override
        public void callback(ApiResult<UserGiftsResult> result) {
          super.callback(result);
          mInProgress = false;
          setSupportProgressBarIndeterminateVisibility(false);
          // A page requested before a change event is stale; start the pending full reload instead.
          if (mUpdatingList && !updating) {
            loadGifts();
            return;
          }
          if (result.result != null) {
            giftsCount.setText("" + result.result.totalGiftsCount);

            List<GiftUser> list = result.result.gifts;

            // Old items stay on screen until the reload's reply arrives, then they are cleared
            // exactly once.
            if (mUpdatingList) {
              mItems.clear();
              mUpdatingList = false;
            }
            // Only an empty page ends paging, so a short final page is followed by one more
            // request that returns nothing.
            if (list.isEmpty()) {
              mAllItemsLoaded = true;
            } else {
              mItems.addAll(list);
            }
            mAdapter.notifyDataSetChanged();
          }
        }
      });
    }
  }

  public void onEventMainThread(GiftsChangedEvent event) {
    // Clears the end flag so paging can resume; if a request is running, its callback restarts the
    // load as a full reload.
    if (userId.equals(event.userId)) {
      mUpdatingList = true;
      mAllItemsLoaded = false;
      loadGifts();
    }
  }

  @Override
  protected boolean actionBarNotifications() {
    return true;
  }

  @Override
  protected void onUsersChanged(List<User> changedUsers) {
    // The adapter updates its cells, and the background is redrawn only when the grid's own user
    // changed.
    mAdapter.onUsersChanged(changedUsers);
    User user = UserHelper.findUserInList(changedUsers, userId);
    if (user != null) {
      ImageHelper.setBlurBackgroundWithUser(userId, (ImageView) findViewById(R.id.ivBackground), user);
    }
  }

  @Override
  protected void onMyProfileChanged(Profile newProfile) {
    // Only the own-gifts view uses the current profile as its background.
    if (myGifts) {
      ImageHelper.setBlurBackgroundWithMyProfile((ImageView) findViewById(R.id.ivBackground), newProfile);
    }
  }
}
