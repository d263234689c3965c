/*
 * Shows users in a list whose rows each hold up to mColumns square cells, with an optional header
 * view as the first row. getCount turns the item count into a row count, and getView turns a row
 * position back into the slice of mItems that the row shows. Each cell is either a user avatar
 * cell or a distance cell: an entry with a null user becomes a distance label. The list's own row
 * clicks are turned off; each cell gets its own click listener, which reports the item's index in
 * mItems through OnFlyItemClickListener.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.UsersAdapterModel;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.helpers.UnitsHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.User;

public class FlyUsersAdapter extends BaseAdapter {
    /**
     * Receives the index into mItems of the tapped cell, not the list row position.
     */
    public interface OnFlyItemClickListener {
        void onClick(int position);
    }

    private Context mContext;
    private ArrayList<UsersAdapterModel> mItems = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    /**
     * When set, the header takes row 0 and moves every item row down by one; it is returned as is
     * rather than recycled.
     */
    private View mHeader;
    /**
     * Cells per row, kept at 1 or more by setColumns, since getCount and getView divide by it.
     */
    private int mColumns = 1;
    private OnFlyItemClickListener mOnItemClickListener;

    public FlyUsersAdapter(Context context, ArrayList<UsersAdapterModel> items) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mItems = items;
    }

    public void setHeader(View view) {
        this.mHeader = view;
    }

    public int getColumns() {
        return this.mColumns;
    }

    public void setOnItemClickListener(OnFlyItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public void setColumns(int columns) {
        // Rejecting values below 1 keeps the divisions in getCount and getView from dividing by
        // zero.
        if (columns < 1) {
            throw new IllegalArgumentException("columns must be >= 1");
        }
        this.mColumns = columns;
    }

    @Override
    public int getCount() {
        // Full rows, plus one partial row for any remainder, plus the header row: 7 items in 3
        // columns with a header give 7/3=2, plus 1 for the remainder, plus 1, so 4 rows.
        return mItems.size() / mColumns + (mItems.size() % mColumns == 0 ? 0 : 1) + (mHeader == null ? 0 : 1);
    }

    @Override
    public Object getItem(int position) {
        // A row holds several items, so there is no single object to return; taps report item
        // indexes through the listener instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Turning off row selection leaves clicks to the per-cell listeners set in getView.
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // The header has its own view type, so an item row never gets the header as convertView,
        // which would fail the LinearLayout cast below.
        return (mHeader != null && position == 0) ? 0 : 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (mHeader != null && position == 0) {
            view = mHeader;
        } else {
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.users_list_left_right_padding);

            // The usable width is the window width minus the parent's padding and this row's
            // padding on both sides; for example 1000 px usable in 3 columns gives cells 333 px
            // wide.
            final int rowWidth = (LayoutHelper.getWindowWidth() - parent.getPaddingLeft() - parent.getPaddingRight() - padding * 2);
            final int width = rowWidth / mColumns;

            // Turns the row position into the first item index: with a header, row 2 in 3 columns
            // gives (2-1)*3=3, so the row shows items 3, 4 and 5.
            int itemStartIndex = (mHeader == null) ? position : (position - 1);
            itemStartIndex *= mColumns;

            LinearLayout layout;

            if (convertView == null) {
                layout = new LinearLayout(mContext);
                view = layout;

                layout.setOrientation(LinearLayout.HORIZONTAL);
                // The row is as tall as one cell is wide, so the cells are square.
                int h = width;
                layout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, h));
                layout.setPadding(padding, 0, padding, 0);
            } else {
                layout = (LinearLayout) convertView;
                view = layout;
            }
            List<View> reusableViews = new ArrayList<>();

            // Only user cells, whose holder has an avatar, are kept for reuse; distance cells are
            // thrown away and inflated again.
            for(int i = 0; i < layout.getChildCount(); i++) {
                final View child = layout.getChildAt(i);
                ViewHolder viewHolder = (ViewHolder)child.getTag();
                if (viewHolder.avatar != null) {
                    reusableViews.add(child);
                }
            }

            layout.removeAllViews();
            for (int i = 0; i < mColumns; i++) {
                // The last row may be partial, so the loop stops once the item index passes the
                // end of mItems.
                if (itemStartIndex >= mItems.size()) {
                    break;
                } else {
                    UsersAdapterModel model = mItems.get(itemStartIndex);
                    User user = model.user;

                    View reusableView = null;
                    // A cached view is taken only for a user entry, because every cached view is a
                    // user cell.
                    if (user != null && !reusableViews.isEmpty()) {
                        reusableView = reusableViews.get(0);
                        reusableViews.remove(0);
                    }

                    ViewHolder viewHolder;
                    if (reusableView == null || user == null) {
                        viewHolder = new ViewHolder();
                        if (user != null) {
                            convertView = mLayoutInflater.inflate(R.layout.item_one_user, layout, false);

                            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
                            viewHolder.pbAvatarLoading = (ProgressBar) convertView.findViewById(R.id.pbAvatarLoading);
                        } else {
                            convertView = mLayoutInflater.inflate(R.layout.item_distance, layout, false);
                            viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
                        }
                        convertView.setTag(viewHolder);
                    } else {
                        convertView = reusableView;
                        viewHolder = (ViewHolder) convertView.getTag();
                    }

                    // The cell's inner width, after its own padding, sets the avatar or content
                    // height and the image size to load.
                    int paddingW = width - convertView.getPaddingLeft() - convertView.getPaddingRight();
                    convertView.getLayoutParams().width = width;
                    convertView.getLayoutParams().height = width;
                    if (user != null) {
                        viewHolder.avatar.getLayoutParams().height = paddingW;
                    } else {
                        convertView.findViewById(R.id.contentContainer).getLayoutParams().height = paddingW;
                    }

                    if (user == null) {
                        viewHolder.tvDistance.setText(UnitsHelper.getDistance(model.distance));
                    } else {
                        String avatarUrl = UserHelper.getAvatarUrl(user);

                        if (avatarUrl == null) {
                            ImageHelper.setDefaultRoundAvatar(viewHolder.avatar, user.sex, true);
                            viewHolder.pbAvatarLoading.setVisibility(View.GONE);
                        } else {
                            ImageHelper.setUserRoundedPhoto(paddingW, avatarUrl, viewHolder.avatar, null, null, viewHolder.pbAvatarLoading);
                            ImageHelper.addSmallImageSize(paddingW);
                        }
                    }
                    layout.addView(convertView);

                    // Copies the index for the listener because itemStartIndex keeps changing in
                    // the loop.
                    final int pos = itemStartIndex;
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mOnItemClickListener != null) {
                                mOnItemClickListener.onClick(pos);
                            }
                        }
                    });
                    // Moves on to the next item for the next cell in this row.
                    itemStartIndex++;
                }
            }
        }
        return view;
    }

    static class ViewHolder {
        ImageView avatar;
        ProgressBar pbAvatarLoading;
        TextView tvDistance;
    }
}
