/*
 * Lays out user avatar cells, each a quarter of the padded window width, mixed with distance
 * separator rows. Each UsersAdapterModel is either a user (user non-null) or a separator whose
 * distance is -1 in the locked variant. getItemViewType maps these to types 0, 1 and 2 so that
 * recycled views always match the layout getView would inflate. getView sizes each cell and then
 * fills in either the avatar through ImageHelper or the distance text through UnitsHelper.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.User;

public class UsersAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * The constructor replaces this list with the caller's list, which is kept by reference and
     * not copied.
     */
    private ArrayList<UsersAdapterModel> mItems = new ArrayList<>();

    public UsersAdapter(Context context, ArrayList<UsersAdapterModel> items) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only user rows respond to clicks; separator rows are disabled.
        return mItems.get(position).user != null;
    }

    @Override
    public int getViewTypeCount() {
        // This count must stay above the largest value getItemViewType returns, which is 2.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        UsersAdapterModel user = (UsersAdapterModel) mItems.get(position);
        // The types are 0 for a user, 1 for a separator with a distance and 2 for a separator
        // whose distance is -1. A wrong mapping would give getView a recycled view from another
        // layout, with a holder lacking the fields it reads.
        return user.user != null ? 0 : (user.distance != -1 ? 1 : 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        UsersAdapterModel item = (UsersAdapterModel) mItems.get(position);
        User user = (User) item.user;

        int layoutpadding = mContext.getResources().getDimensionPixelSize(R.dimen.users_list_left_right_padding);
        // Takes a quarter of the padded window width: for a 1080 px window with 16 px padding,
        // (1080 - 32) / 4 = 262.
        int elementSize = (LayoutHelper.getWindowWidth() - layoutpadding * 2) / 4;

        if (convertView == null) {
            // Only the fields for the inflated layout are set: avatar and progress bar for user
            // rows, tvDistance for separators.
            holder = new ViewHolder();
            if (user != null) {
                convertView = mLayoutInflater.inflate(R.layout.item_one_user, null);
                holder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                holder.pbAvatarLoading = (ProgressBar) convertView.findViewById(R.id.pbAvatarLoading);
            } else {
                if (item.distance != -1)
                    convertView = mLayoutInflater.inflate(R.layout.item_distance, null);
                else
                    convertView = mLayoutInflater.inflate(R.layout.item_distance_lock, null);
                holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The cell's own horizontal padding is known only after inflation; with 6 px on each side,
        // 262 becomes 250, and that value sets the avatar or content height.
        elementSize -= convertView.getPaddingLeft() + convertView.getPaddingRight();
        if (user != null) {
            ViewGroup.LayoutParams avatarLayoutParams = holder.avatar.getLayoutParams();
            avatarLayoutParams.height = elementSize;
        }
        else {
            // A separator sizes its contentContainer, so its height follows the same elementSize
            // as the avatars.
            View contentContainer = convertView.findViewById(R.id.contentContainer);
            contentContainer.getLayoutParams().height = elementSize;
        }

        if (user == null) {
            // No text is set for a locked separator (distance -1).
            if (item.distance != -1)
                holder.tvDistance.setText(UnitsHelper.getDistance(item.distance));
        } else {
            String userpic = UserHelper.getAvatarUrl((User) user);
            // Without an avatar URL, a default round avatar chosen from user.sex is shown and the
            // progress bar is hidden.
            if (userpic == null) {
                ImageHelper.setDefaultRoundAvatar(holder.avatar, user.sex, true);
                holder.pbAvatarLoading.setVisibility(View.GONE);
            }
            else {
                // elementSize is used both as the load size and as the value passed to
                // ImageHelper.addSmallImageSize.
                ImageHelper.setUserRoundedPhoto(elementSize, userpic, holder.avatar, null, null, holder.pbAvatarLoading);
                ImageHelper.addSmallImageSize(elementSize);
            }
        }

        return convertView;
    }

    /**
     * Caches per-cell views; which fields are non-null depends on the row type.
     */
    static class ViewHolder {
        ImageView avatar;
        TextView tvDistance;
        ProgressBar pbAvatarLoading;
    }
}
