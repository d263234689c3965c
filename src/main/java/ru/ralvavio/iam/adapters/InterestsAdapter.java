/*
 * Builds a flat list for a ListView from interests grouped by interestGroup, with optional group
 * header rows. createNewList buckets the interests by group in the order each group first appears.
 * It emits the named groups first, then the ungrouped interests last under a "without group"
 * header. Header rows are disabled and use their own view type and layout. Item rows show the name
 * and a people count, and updateItems rebuilds the list and redraws it.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.ralvavio.iam.App;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.models.Interest;

public class InterestsAdapter extends BaseAdapter {
    /**
     * if there should be group header, then Interest is null
     * else if just an item, then header is null
     */
    public static class InterestAdapterItem {
        public String header;
        public Interest interest;
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<InterestAdapterItem> mItems = new ArrayList<>();
    /**
     * When false, no header rows are added and the interests run on without breaks between groups.
     */
    private final boolean mShowGroups;
    /**
     * When false, an interest with count 0 hides its count label instead of showing a zero count.
     */
    private final boolean mShowNobodyIfCountIsZero;

    public InterestsAdapter(Context context, List<Interest> items, boolean showGroups, boolean showNobodyIfCountIsZero) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);

        this.mShowGroups = showGroups;
        this.mShowNobodyIfCountIsZero = showNobodyIfCountIsZero;

        createNewList(items);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public InterestAdapterItem getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or checked.
        return getItem(position).header == null;
    }

    @Override
    public int getItemViewType(int position) {
        InterestAdapterItem i = getItem(position);
        // Headers are type 1 and interests type 0, so a recycled view always has the layout its
        // row needs.
        if (i.header != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        InterestAdapterItem item = getItem(i);

        ViewHolder holder = null;
        if (view == null) {
            if (item.header == null) {
                view = mLayoutInflater.inflate(R.layout.item_interests_edit, null);
            } else {
                view = mLayoutInflater.inflate(R.layout.item_interest_group, null);
            }
            holder = new ViewHolder();
            holder.tvName = (TextView)view.findViewById(R.id.tvName);
            holder.tvCount = (TextView)view.findViewById(R.id.tvCount);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Assumes the parent is a ListView; without a choice mode, a recycled checkable row is
        // unchecked so an earlier check does not carry over.
        if (view instanceof Checkable) {
            if (((ListView)viewGroup).getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                ((Checkable) view).setChecked(false);
            }
        }

        if (item.header != null) {
            holder.tvName.setText(item.header);
        } else {
            holder.tvName.setText(item.interest.name);
            if (!mShowNobodyIfCountIsZero && item.interest.count == 0) {
                holder.tvCount.setVisibility(View.GONE);
            } else {
                holder.tvCount.setVisibility(View.VISIBLE);
                // Negative counts are shown as 0 so the plural lookup gets a valid quantity.
                int count = Math.max(0, item.interest.count);
                holder.tvCount.setText(App.pluralResources.getQuantityString(R.plurals.people, count, count));
            }
        }

        return view;
    }

    private void createNewList(List<Interest> items) {
        // Starts from an empty list each time so updateItems does not pile up duplicates.
        mItems.clear();

        // LinkedHashMap keeps groups in the order they first appear in the input, and a null key
        // holds the ungrouped interests.
        Map<String, List<Interest>> hash = new LinkedHashMap<>();

        for (Interest i : items) {
            // Changes the interest in place so an empty group name and a null one fall into the
            // same ungrouped bucket.
            if (TextUtils.isEmpty(i.interestGroup)) {
                i.interestGroup = null;
            }

            List<Interest> list = hash.get(i.interestGroup);
            if (list == null) {
                list = new ArrayList<>();
                hash.put(i.interestGroup, list);
            }
            list.add(i);
        }

        for (Map.Entry<String, List<Interest>> entry : hash.entrySet()) {
            // Named groups come first; the null bucket is skipped here so it can be appended after
            // them.
            if (entry.getKey() != null) {
                addItems(entry.getKey(), entry.getValue());
            }
        }

        List<Interest> nullList = hash.get(null);
        if (nullList != null) {
            addItems(null, nullList);
        }
    }

    private void addItems(String headerName, List<Interest> interests) {
        if (mShowGroups) {
            InterestAdapterItem itemHeader = new InterestAdapterItem();
            // The ungrouped bucket is given a header from a string resource, since it has no name
            // of its own.
            itemHeader.header = headerName == null ? mContext.getString(R.string.interests_without_group) : headerName;
            mItems.add(itemHeader);
        }
        for (Interest i : interests) {
            InterestAdapterItem item = new InterestAdapterItem();
            item.interest = i;
            mItems.add(item);
        }
    }

    public void updateItems(List<Interest> items) {
        // Rebuilds the rows before notifying so the ListView reads the new list.
        createNewList(items);
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView tvName;
        TextView tvCount;
    }

}
