/*
 * Lays out two sections of user tiles in a list: a mutual section first, then a "my" section, each
 * led by a header row and followed by rows of up to four cells. Positions are computed rather than
 * stored: getCount, getMutualHeaderPosition and getMyHeaderPosition derive header and row
 * positions from the two list sizes, and getView maps a position back to a list and a start index.
 * Each cell shows either a user avatar or, when the model has no user, a distance tile. setLists
 * must be called before the list queries the adapter, because the counting methods read both
 * lists.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.api.ApiCallback;
import ru.ralvavio.iam.api.ApiResult;
import ru.ralvavio.iam.helpers.FontsHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.ThemeHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class MutualUsersAdapter extends BaseAdapter {

    private static final String TAG = "-TAG- " + MutualUsersAdapter.class.getName();

    /**
     * Used only by the share action in header rows; when it is null, tapping share does nothing.
     */
    private final Api api;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private List<UsersAdapterModel> mItemsMy;
    private List<UsersAdapterModel> mItemsMutual;

    /**
     * Read at click time, so a listener set after rows are bound still receives clicks.
     */
    private OnMutualItemClickListener mOnItemClickListener;

    /**
     * Cells per row. A section's row count rounds up, so 5 users take 2 rows and 8 users also take
     * 2.
     */
    private static final int mColumns = 4;

    public MutualUsersAdapter(Context context, Api api) {
        this.mContext = context;
        this.api = api;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    public void setOnItemClickListener(OnMutualItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Both lists must be non-null, and an empty list drops its header and rows. The lists are
     * held, not copied, and the list view shows a change only after notifyDataSetChanged.
     */
    public void setLists(List<UsersAdapterModel> my, List<UsersAdapterModel> mutual) {
        this.mItemsMy = my;
        this.mItemsMutual = mutual;
    }

    @Override
    public int getCount() {
        // Each non-empty list adds one header row plus ceil(size / 4) tile rows. With 5 mutual and
        // 3 own users the count is 1 + 2 + 1 + 1 = 5.
        int result = 0;

        if (!mItemsMy.isEmpty())
            result++;
        if (!mItemsMutual.isEmpty())
            result++;

        result += mItemsMy.size() / mColumns + ((mItemsMy.size() % mColumns != 0) ? 1 : 0);
        result += mItemsMutual.size() / mColumns + ((mItemsMutual.size() % mColumns != 0) ? 1 : 0);

        return result;
    }

    @Override
    public Object getItem(int position) {
        // A row carries no single item; getView reads the lists directly.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 5;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers use type 1 and tile rows use type 0, so a recycled convertView always has the
        // layout of its kind: a header view or a horizontal LinearLayout.
        return ((position == getMutualHeaderPosition()) || (position == getMyHeaderPosition())) ? 1 : 0;
    }

    private int getMutualHeaderPosition() {
        // The mutual section always comes first, so its header is at 0 whenever that section
        // exists.
        int position = (!mItemsMutual.isEmpty()) ? 0 : -1;
        return position;
    }

    private int getMyHeaderPosition() {
        int position;
        if (mItemsMy.isEmpty()) {
            position = -1;
        } else {
            // Skips the mutual header and its ceil(n / 4) rows. With 5 mutual users the my header
            // lands at 0 + 1 + 2 = 3; with no mutual users it is at 0.
            position = 0;
            if (!mItemsMutual.isEmpty()) {
                position++;
            }
            position += mItemsMutual.size() / mColumns + ((mItemsMutual.size() % mColumns != 0) ? 1 : 0);
        }
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // No row is selectable as a whole; taps are handled by listeners on individual cells and
        // on the share controls.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = null;
        int leftrightPadding = mContext.getResources().getDimensionPixelSize(R.dimen.users_list_left_right_padding);
        // Splits the width left after the parent padding and the row's own side padding evenly
        // into four square cells.
        int imageWidth = (LayoutHelper.getWindowWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - 2 * leftrightPadding) / mColumns;

        if ((position == getMutualHeaderPosition()) || (position == getMyHeaderPosition())) {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_mutual_header, null);
            }
            if (position == getMutualHeaderPosition()) {
                ((TextView) convertView.findViewById(R.id.tvHeader)).setText(R.string.mutual_likes);
                ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(R.drawable.mutual_list_header_mutual);
            } else {
                ((TextView) convertView.findViewById(R.id.tvHeader)).setText(R.string.my_likes);
                ((ImageView) convertView.findViewById(R.id.ivIcon)).setImageResource(R.drawable.mutual_list_header_my);
            }
            ((TextView) convertView.findViewById(R.id.tvHeader)).setTypeface(FontsHelper.robotoBold());
            RelativeLayout rlShareFriendImgContainer = (RelativeLayout) convertView.findViewById(R.id.rlShareFriendImgContainer);
            Button btShareFriendsLabel = (Button) convertView.findViewById(R.id.btShareFriendsLabel);
            btShareFriendsLabel.setBackgroundResource(ThemeHelper.getDrawableResId(ThemeHelper.SHARE_FRIEND_BUTTON));

            // Reset to visible on each bind because header views are recycled. It shows on the
            // mutual header, and on the my header only when there is no mutual section, so it
            // appears once at the top.
            rlShareFriendImgContainer.setVisibility(View.VISIBLE);
            if (position == getMyHeaderPosition()) {
                if (!mItemsMutual.isEmpty()) {
                    rlShareFriendImgContainer.setVisibility(View.GONE);
                }
            }

            View.OnClickListener shareClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (api != null) {
                        // Fetches the current profile asynchronously and builds the share text
                        // from its id when the callback arrives.
                        api.getMyProfile(new ApiCallback<Profile>() {
                            @Override
                            public void callback(ApiResult<Profile> result) {
                                String shareBody = mContext.getString(R.string.share_body, result.result.id);
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.share_subject));
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                Intent chooser = Intent.createChooser(sharingIntent, mContext.getString(R.string.title_share));
                                // NEW_TASK lets the chooser start from a Context that is not an
                                // Activity.
                                chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                mContext.startActivity(chooser);
                            }
                        });
                    }
                }
            };

            btShareFriendsLabel.setOnClickListener(shareClickListener);
            rlShareFriendImgContainer.setOnClickListener(shareClickListener);
            result = convertView;
        } else {
            // Converts the list position into a row index within the chosen section by removing
            // the header rows before it.
            int headerAdd = position;

            List<UsersAdapterModel> list;

            if (mItemsMutual.isEmpty()) {
                list = mItemsMy;
                headerAdd--;
            } else {
                if (mItemsMy.isEmpty()) {
                    list = mItemsMutual;
                    headerAdd--;
                } else {
                    // With both sections present, for example 5 mutual and 3 own users (my header
                    // at 3), position 2 gives mutual row 1, and position 4 gives my row 4 - (3 +
                    // 1) = 0.
                    if (position < getMyHeaderPosition()) {
                        list = mItemsMutual;
                        headerAdd--;
                    } else {
                        list = mItemsMy;
                        headerAdd -= getMyHeaderPosition() + 1;
                    }
                }
            }

            // First model index shown in this row; row 1 starts at index 4.
            int i = headerAdd * mColumns;

            LinearLayout contentLayout;

            // A new row gets a fixed height of one cell width, so its cells stay square.
            if (convertView == null) {
                contentLayout = new LinearLayout(mContext);
                contentLayout.setOrientation(LinearLayout.HORIZONTAL);
                AbsListView.LayoutParams layoutParams;
                layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imageWidth);
                contentLayout.setLayoutParams(layoutParams);
                contentLayout.setPadding(leftrightPadding, 0, leftrightPadding, 0);
            } else {
                contentLayout = (LinearLayout) convertView;
            }

            // Keep avatar cells of the recycled row for reuse
            List<View> views = new ArrayList<>();
            // Only avatar cells are kept. Distance cells are always re-inflated because their
            // layout depends on the distance value.
            for (int j = 0; j < contentLayout.getChildCount(); j++) {
                View item = contentLayout.getChildAt(j);
                ViewHolder holder = (ViewHolder) item.getTag();
                if (holder.avatar != null) {
                    views.add(item);
                }
            }
            // Children are detached first so the kept cells can be added again, since a view
            // cannot have two parents.
            contentLayout.removeAllViews();

            int index = 0;
            // Stops at four cells or at the end of the list, so the last row of a section may hold
            // fewer cells.
            while ((index < mColumns) && (i < list.size())) {
                final UsersAdapterModel umodel = list.get(i++);
                final User user = umodel.user;
                View userItem = null;
                // Recycled avatar cells go only to models that have a user.
                if ((user != null) && (!views.isEmpty())) {
                    userItem = views.get(0);
                    views.remove(0);
                }
                final MutualUsersAdapter.ViewHolder holder;
                if ((userItem == null) || (user == null)) {
                    holder = new ViewHolder();
                    if (user != null) {
                        userItem = mLayoutInflater.inflate(R.layout.item_one_user, contentLayout, false);
                        holder.avatar = (ImageView) userItem.findViewById(R.id.ivAvatar);
                        holder.pbAvatarLoading = (ProgressBar) userItem.findViewById(R.id.pbAvatarLoading);
                    } else {
                        long distance = umodel.distance;
                        // A distance of -1 selects the locked layout, which gets no distance text.
                        if (distance != -1) {
                            userItem = mLayoutInflater.inflate(R.layout.item_distance, contentLayout, false);
                        } else {
                            userItem = mLayoutInflater.inflate(R.layout.item_distance_lock, contentLayout, false);
                        }
                        holder.tvDistance = (TextView) userItem.findViewById(R.id.tvDistance);
                    }
                    userItem.setTag(holder);
                } else {
                    holder = (ViewHolder) userItem.getTag();
                }
                // The cell is square, and its inner content height is the width minus the cell's
                // horizontal padding.
                int imageHeight2 = imageWidth - userItem.getPaddingLeft() - userItem.getPaddingRight();
                userItem.getLayoutParams().width = imageWidth;
                userItem.getLayoutParams().height = imageWidth;
                if (user != null) {
                    holder.avatar.getLayoutParams().height = imageHeight2;
                } else {
                    View item = userItem.findViewById(R.id.contentContainer);
                    item.getLayoutParams().height = imageHeight2;
                }

                if (user == null) {
                    long distance = umodel.distance;
                    if (distance != -1) {
                        holder.tvDistance.setText(UnitsHelper.getDistance(distance));
                    }
                } else {
                    ImageHelper.setAvatar(user, holder.avatar, holder.pbAvatarLoading, imageHeight2);
                }
                contentLayout.addView(userItem);
                index++;

                if (user != null) {
                    // A new listener is set on each bind so that a reused cell reports the user it
                    // currently shows.
                    userItem.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onClick(user);
                            }
                        }
                    });
                }
            }
            result = contentLayout;
        }
        return result;
    }

    /**
     * Caches a cell's child views on its tag. avatar is set only for user cells and tvDistance
     * only for distance cells, which is how recycled cells are told apart.
     */
    static class ViewHolder {
        ImageView avatar;
        ProgressBar pbAvatarLoading;
        TextView tvDistance;
    }

    /**
     * Receives the user behind a tapped avatar cell.
     */
    public interface OnMutualItemClickListener {
        void onClick(User user);
    }
}
