/*
 * Lists social networks in groups under header rows. Each network row shows its icon and name,
 * plus an action button when the account is signed in. Each Item is a header when headerTitle is
 * set and a network row otherwise; getItemViewType, isEnabled and getView all choose on that
 * field. Taps on the action button go to the subclass through onActionButtonClicked with the row
 * position.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.SocialNetwork;

public abstract class SocialNetworksAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private List<Item> items;

    public SocialNetworksAdapter(Context context, List<Item> items) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Item item = items.get(position);
        // Headers and network rows get separate view types, so a recycled convertView always
        // matches the item's layout.
        return (item.headerTitle == null) ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        Item item = items.get(position);
        // Header rows cannot be selected; only network rows can.
        return (item.headerTitle == null);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Item item = items.get(position);
        if (convertView == null) {
            if (item.headerTitle != null) {
                convertView = mLayoutInflater.inflate(R.layout.prefs_dialog_header, null);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.prefs_auth_tied_account, null);
            }
        }
        AQuery aq = new AQuery(convertView);
        if (item.headerTitle != null) {
            aq.id(convertView.findViewById(R.id.tvHeader)).text(item.headerTitle.intValue());
        } else {
            // The icon URL is the stored current node string followed by the network's icon path.
            aq.id(convertView.findViewById(R.id.ivIcon)).image(Prefs.getStringProperty("CURRENT_NODE") + item.network.icon, true, true, 0, 0, null, -2, 1.0f);
            aq.id(convertView.findViewById(R.id.tvName)).text(item.network.label);
            aq.id(convertView.findViewById(R.id.tvLogin)).gone();
            if (item.loggedin) {
                aq.id(convertView.findViewById(R.id.ivAction)).image(R.drawable.prefs_auth_untie).visible();
            } else {
                aq.id(convertView.findViewById(R.id.ivAction)).gone();
            }
            // Bound on every call, even while the button is hidden, so a recycled row reports its
            // current position.
            aq.id(convertView.findViewById(R.id.ivAction)).getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionButtonClicked(position);
                }
            });
        }
        return convertView;
    }

    public abstract void onActionButtonClicked(int position);

    /**
     * headerTitle holds a string resource id; when it is null the item is a network row that uses
     * network and loggedin.
     */
    public static class Item {
        public Integer headerTitle;
        public SocialNetwork network;
        public boolean loggedin;
    }
}
