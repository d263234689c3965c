/*
 * Shows a list of circles, each with a check image for membership and an icon chosen by whether
 * the circle is a system one. The given list is kept and read directly, so changes to it appear
 * only after the caller notifies the adapter.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.UserCircleAdapterModel;
import ru.ralvavio.iam.helpers.ThemeHelper;

public class CirclesAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<UserCircleAdapterModel> mItems;

    /**
     * Caches a row's child views so recycled rows skip findViewById.
     */
    static class ViewHolder {

        ImageView ivIcon, ibCheck;
        TextView tvName;
    }

    public CirclesAdapter(Context context, List<UserCircleAdapterModel> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public UserCircleAdapterModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an id follows the slot, not the circle, when items move.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        // Only a fresh row is inflated and given a holder; a recycled row brings its holder in its
        // tag.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_one_circle, null);
            holder = new ViewHolder();
            holder.ivIcon = (ImageView) view.findViewById(R.id.itemOneCircleIcon);
            holder.tvName = (TextView) view.findViewById(R.id.itemOneCircleName);
            holder.ibCheck = (ImageView) view.findViewById(R.id.itemOneCircleCheck);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        UserCircleAdapterModel item = getItem(position);

        // Both branches set an image because a recycled row still shows the previous circle's
        // state.
        if (item.inCircle) {
            holder.ibCheck.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.CIRCLES_CHECK_BOX));
        } else {
            holder.ibCheck.setImageResource(R.drawable.circles_check_off);
        }
        // System circles get the interests icon, others the circles icon; both resolve through the
        // current theme via ThemeHelper.
        if (item.circle.system) {
            holder.ivIcon.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.INTERESTS_ICON));
        } else {
            holder.ivIcon.setImageResource(ThemeHelper.getDrawableResId(ThemeHelper.CIRCLES_ICON));
        }
        holder.tvName.setText(item.circle.name);

        return view;
    }
}
