/*
 * Shows a user's gifts in a grid, and sizes every cell from a single column width. The width comes
 * from setGiftWidth, or else from a third of the parent's inner width. A normal entry shows the
 * gift image and the giver's avatar, and a tap opens GiftViewActivity. A private gift that is not
 * the viewer's own shows a locked placeholder and cannot be clicked. An entry with a moreCallback
 * shows a "more" button instead, and onUsersChanged swaps in newer copies of givers and refreshes
 * the grid.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.ralvavio.iam.GiftViewActivity;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.GiftUser;
import ru.ralvavio.iam.models.User;

public class GiftsAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<GiftUser> mItems;
    /**
     * Passed on to GiftViewActivity when a gift is opened.
     */
    private boolean detailedViewInEditMode;
    /**
     * A fixed column width in pixels when above 0; 0 means the width is worked out from the
     * parent's size on each getView.
     */
    private int mGiftWidth = 0;


    public GiftsAdapter(Context context, List<GiftUser> items, boolean detailedViewInEditMode) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mItems = items;
        this.detailedViewInEditMode = detailedViewInEditMode;
    }

    public void setGiftWidth(int width) {
        mGiftWidth = width;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public GiftUser getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        final GiftUser item = getItem(i);

        int columnWidth = 0;

        if (mGiftWidth > 0) {
            columnWidth = mGiftWidth;
        } else {
            // Divides the parent's inner width into three columns and takes off the item spacing
            // on both sides: 600 px of inner width with 8 px spacing gives 200-16=184.
            columnWidth = (viewGroup.getWidth() - viewGroup.getPaddingLeft() - viewGroup.getPaddingRight()) / 3;
            columnWidth -= mContext.getResources().getDimensionPixelSize(R.dimen.gift_grid_item_space) * 2;
        }

        // A parent that has not been measured yet reports width 0, which would make the width
        // negative after the spacing is taken off.
        if (columnWidth < 0) columnWidth = 0;

        // All sizes scale from a 176-unit column: a 176 px column gives a 160 px gift, a 96 px
        // avatar and a 170 px cell height.
        final int giftWidth = (int) (columnWidth * 160.0 / 176.0);
        final int avatarWidth = columnWidth * 96 / 176;

        final ViewHolder holder;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_gift_in_profile, viewGroup, false);
            holder = new ViewHolder();
            holder.ivGift = (ImageView)view.findViewById(R.id.ivGift);
            holder.ivAvatar = (ImageView)view.findViewById(R.id.ivAvatar);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        view.getLayoutParams().height = (int) (columnWidth * 170.0 / 176.0);
        holder.ivAvatar.getLayoutParams().width = avatarWidth;
        holder.ivAvatar.getLayoutParams().height = avatarWidth;

        // A null moreCallback marks a real gift; otherwise the cell is the "more" button.
        if (item.moreCallback == null) {
            holder.ivGift.getLayoutParams().width = giftWidth;
            holder.ivGift.getLayoutParams().height = giftWidth;
            holder.ivAvatar.setVisibility(View.VISIBLE);
            Log.d("-TAG-", "gift width = " + giftWidth);
            ImageHelper.setUserRoundedPhoto(giftWidth, item.gift.url, holder.ivGift, null);

            // Theme values 1 to 4 choose the placeholder colour; any other value keeps the red
            // default.
            int currentColorTheme = Prefs.getIntProperty("current_color_theme");
            int backgroundAvatar = R.drawable.gift_private_avatar_block_red;
            if (currentColorTheme == 1) backgroundAvatar = R.drawable.gift_private_avatar_block_red;
            if (currentColorTheme == 2) backgroundAvatar = R.drawable.gift_private_avatar_block_blue;
            if (currentColorTheme == 3) backgroundAvatar = R.drawable.gift_private_avatar_block_green;
            if (currentColorTheme == 4) backgroundAvatar = R.drawable.gift_private_avatar_block_yellow;

            // Clears the image left over from a recycled cell before the new avatar or placeholder
            // is set.
            holder.ivAvatar.setImageBitmap(null);
            // A private gift shows the giver only to its owner; everyone else sees the
            // placeholder.
            if (item.gift.privateGift != 0 && !item.myGift) {
                holder.ivAvatar.setImageResource(backgroundAvatar);
            } else {
                if (item.user != null) {
                    ImageHelper.setAvatar(item.user, holder.ivAvatar, null);
                } else {
                    ImageHelper.setDefaultRoundAvatar(holder.ivAvatar, null, true);
                }
            }

            // Disabling the views and dropping their listeners keeps a recycled cell from opening
            // a private gift through a handler left over from an earlier item.
            if (item.gift.privateGift != 0 && !item.myGift) {
                holder.ivAvatar.setEnabled(false);
                holder.ivGift.setEnabled(false);
                holder.ivGift.setOnClickListener(null);
                holder.ivAvatar.setOnClickListener(null);
            } else {
                holder.ivAvatar.setEnabled(true);
                holder.ivGift.setEnabled(true);

                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent i = new Intent(mContext, GiftViewActivity.class);
                        i.putExtras(GiftViewActivity.getIntentBundle(item.gift, detailedViewInEditMode));
                        mContext.startActivity(i);
                    }
                };
                holder.ivGift.setOnClickListener(listener);
                holder.ivAvatar.setOnClickListener(listener);
            }
        } else {
            // The "more" button is drawn at 75% of the gift size, and the avatar is hidden.
            holder.ivGift.getLayoutParams().width = (int) (giftWidth * 0.75f);
            holder.ivGift.getLayoutParams().height = (int) (giftWidth * 0.75f);
            holder.ivAvatar.setVisibility(View.GONE);

            holder.ivGift.setImageResource(R.drawable.gifts_more_btn);
            holder.ivGift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.moreCallback.run();
                }
            });
        }

        return view;
    }

    /**
     * For each gift with a giver, looks the giver up in the changed list and replaces it when the
     * stored copy differs.
     */
    public void onUsersChanged(List<User> user) {
        boolean needNotify = false;
        for (GiftUser gift : mItems) {
            if (gift.user != null) {
                User changedUser = UserHelper.findUserInList(user, gift.user);
                if (changedUser != null && !UserHelper.equals(gift.user, changedUser)) {
                    gift.user = changedUser;
                    needNotify = true;
                }
            }
        }

        // Redraws only once, and only when at least one giver was replaced.
        if (needNotify) {
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        ImageView ivGift;
        ImageView ivAvatar;
    }
}
