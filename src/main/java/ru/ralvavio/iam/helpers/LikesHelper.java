/*
 * Fills the like counter and likers button inside a given view for either a profile photo or a
 * feed item, and styles a like button as liked or not. Both updateLikes variants look up btnLike
 * and ibShowLikers in filterRoot, write the count, and wire the likers button to open
 * UsersLikedActivity with extras built from the item, user id and profile flag.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.UsersLikedActivity;
import ru.ralvavio.iam.models.FeedItemJSON;
import ru.ralvavio.iam.models.UserProfilePhoto;

public class LikesHelper {

    /**
     * With no likes object the count shows "0" and the likers button is hidden. Otherwise the
     * count is shown, the button only with at least one like, and tapping it opens
     * UsersLikedActivity for this photo.
     */
    public static void updateLikes(final Context context, View filterRoot, final UserProfilePhoto photo, final String userId, final boolean myProfile) {
        Button btnLike = LayoutHelper.findViewById(filterRoot, R.id.btnLike);
        ImageButton ibShowLikers = LayoutHelper.findViewById(filterRoot, R.id.ibShowLikers);

        if (photo.likes == null) {
            btnLike.setText("0");
            ibShowLikers.setVisibility(View.INVISIBLE);
        } else {
            // "" + count turns the number into text; passing an int straight to setText would be
            // read as a string resource id.
            btnLike.setText("" + photo.likes.count);
            ibShowLikers.setVisibility(photo.likes.count > 0 ? View.VISIBLE : View.INVISIBLE);
            ibShowLikers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, UsersLikedActivity.class);
                    intent.putExtras(UsersLikedActivity.getIntentExtras(photo, userId, myProfile));
                    context.startActivity(intent);
                }
            });
        }
    }

    public static void updateLikes(final Context context, View filterRoot, final FeedItemJSON feed, final String userId, final boolean myProfile) {
        Button btnLike = LayoutHelper.<Button>findViewById(filterRoot, R.id.btnLike);
        ImageButton ibShowLikers = LayoutHelper.findViewById(filterRoot, R.id.ibShowLikers);

        if (feed.likes == null) {
            btnLike.setText("0");
            ibShowLikers.setVisibility(View.INVISIBLE);
        } else {
            btnLike.setText("" + feed.likes.count);
            // In this feed variant the likers button's visibility is not set when likes exist, so
            // it keeps its earlier state, and the listener is attached even when the count is 0.
            ibShowLikers.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, UsersLikedActivity.class);
                    intent.putExtras(UsersLikedActivity.getIntentExtras(feed, userId, myProfile));
                    context.startActivity(intent);
                }
            });
        }
    }

    public static void updateLikeButton(Context mContext, Button btnLike, Boolean liked) {
        if (btnLike != null) {
            // liked is unboxed, so it must not be null; a null button is simply skipped.
            if (liked) {
                // Liked state: themed active background, white like icon and black text; the else
                // branch gives the default background, wall icon and light gray text.
                btnLike.setBackgroundResource(ThemeHelper.getDrawableResId(ThemeHelper.LIKE_BTN_ACTIVE));
                btnLike.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.like_btn_normal_white), null, null, null);
                btnLike.setTextColor(mContext.getResources().getColor(R.color.black));
            } else {
                btnLike.setBackgroundResource(R.drawable.likes_button_bg);
                btnLike.setCompoundDrawablesWithIntrinsicBounds(mContext.getResources().getDrawable(R.drawable.like_wall_btn_normal), null, null, null);
                btnLike.setTextColor(mContext.getResources().getColor(R.color.light_gray));
            }
        }
    }
	
}
