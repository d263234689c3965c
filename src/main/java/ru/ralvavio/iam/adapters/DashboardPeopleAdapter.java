/*
 * Lays out a strip of people avatars and entries without a user, optionally framed by a leading
 * and a trailing view supplied by the caller. The left view, when set, takes position 0 and shifts
 * every list item by one; the right view takes the last position. Row background and padding
 * depend on the item's place in the list and on the side flag. Views are recycled by type: 2 and 3
 * for the framing views, 1 for users, 0 for entries without a user.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.DashboardPeopleAdapterModel;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.models.User;

public class DashboardPeopleAdapter extends BaseAdapter {
    static class ViewHolder {
        ImageView avatar;
        ProgressBar pbAvatarLoading;
    }

    private ArrayList<DashboardPeopleAdapterModel> mItems = new ArrayList<>();
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Side flag; picks the edge line image and padding side used for list items.
     */
    private boolean mRight;

    /**
     * Optional framing views; each adds one position and is returned as is from getView.
     */
    private View mLeftView;
    private View mRightView;

    public DashboardPeopleAdapter(Context context, ArrayList<DashboardPeopleAdapterModel> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems = items;
    }

    /**
     * Returns the live list, not a copy; callers that change it must call notifyDataSetChanged.
     */
    public ArrayList<DashboardPeopleAdapterModel> getList() {
        return mItems;
    }

    /**
     * Does not refresh; the new side applies on the next getView.
     */
    public void setSide(boolean right) {
        mRight = right;
    }

    public boolean getSide() {
        return mRight;
    }

    public void setLeftView(View leftView) {
        mLeftView = leftView;
        notifyDataSetChanged();
    }

    public void setRightView(View rightView) {
        mRightView = rightView;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // E.g. 5 list items with both framing views give 7 positions.
        int visibleItems = 0;
        if (mLeftView != null) {
            visibleItems++;
        }
        if (mRightView != null) {
            visibleItems++;
        }
        return mItems.size() + visibleItems;
    }

    @Override
    public Object getItem(int position) {
        // Meant for list positions only; e.g. with a left view, position 3 maps to list item 2.
        int pos = 0;
        if (mLeftView != null) {
            pos = 1;
        }
        return mItems.get(position - pos);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Framing positions are not clickable: position 0 with a left view and the last position
        // with a right view.
        return (mLeftView == null || position != 0) && (mRightView == null || position != getCount() - 1);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns: 0, 1, 2 and 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        if (mLeftView != null && position == 0) {
            viewType = 2;
        } else if(mRightView != null && position == getCount() - 1){
            viewType = 3;
        } else {
            int pos = 0;
            if (mLeftView != null) {
                pos = 1;
            }
            int listPosition = position - pos;
            DashboardPeopleAdapterModel item = mItems.get(listPosition);
            if (item.user != null) {
                viewType = 1;
            }
        }
        return viewType;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Framing views bypass recycling; their own view types keep them from arriving as
        // convertView for list rows.
        if (mLeftView != null && position == 0) {
            view = mLeftView;
        } else if (mRightView != null && position == this.getCount() - 1) {
            view = mRightView;
        } else {
            int pos = 0;
            if (mLeftView != null) {
                pos = 1;
            }
            int listPosition = position - pos;

            DashboardPeopleAdapterModel item = mItems.get(listPosition);
            User user = item.user;

            ViewHolder holder;
            view = convertView;
            // The layout follows whether the entry has a user, matching view types 1 and 0 so
            // recycled views fit.
            if (view == null) {

                if (user != null) {
                    view = mLayoutInflater.inflate(R.layout.item_dashboard_people, null);
                } else {
                    view = mLayoutInflater.inflate(R.layout.item_dashboard_list_more, null);
                }
                holder = new ViewHolder();
                holder.avatar = (ImageView) view.findViewById(R.id.ivAvatar);
                holder.pbAvatarLoading = (ProgressBar) view.findViewById(R.id.pbAvatarLoading);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // The last list item gets an edge line, the left one when mRight is true and the right
            // one otherwise; all others get the plain line.
            if(listPosition == mItems.size()-1){
                if(mRight) {
                    view.setBackgroundResource(R.drawable.dashboard_people_line_left);
                } else {
                    view.setBackgroundResource(R.drawable.dashboard_people_line_right);
                }
            }else{
                view.setBackgroundResource(R.drawable.dashboard_people_line);
            }

            // Padding is the dimension value times the screen density, truncated to int; e.g. 8.0
            // at density 2.0 gives 16.
            int itemPadding = (int)(view.getResources().getDisplayMetrics().density*view.getResources().getDimension(R.dimen.dashboard_people_item_padding));
            // Items other than the last are padded on one side only, left when mRight is false and
            // right when true; the last item is padded on both sides.
            if(!mRight){
                if(listPosition == mItems.size()-1){
                    view.setPadding(itemPadding, 0, itemPadding, 0);
                }else{
                    view.setPadding(itemPadding, 0, 0, 0);
                }
            }else{
                if(listPosition == mItems.size()-1){
                    view.setPadding(itemPadding, 0, itemPadding, 0);
                }else{
                    view.setPadding(0, 0, itemPadding, 0);
                }
            }
            // The first list item loses all padding, overriding the cases above even when it is
            // also the last.
            if(listPosition == 0){
                view.setPadding(0, 0, 0, 0);
            }

            // Only user entries load an avatar; entries without a user keep their inflated layout
            // as is.
            if (user != null) {
                ImageHelper.setAvatar(item.user, holder.avatar, holder.pbAvatarLoading);
            }
        }
        return view;
    }
}
