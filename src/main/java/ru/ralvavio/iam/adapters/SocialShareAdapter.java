/*
 * Supplies social-network icon cells to an AdapterView and tracks which networks are switched on.
 * The selection is a set of network ids that the constructor seeds. onClick toggles an id and
 * calls notifyDataSetChanged, so getView redraws each cell with the coloured icon for selected ids
 * and the gray icon for the rest. getSelectedSocialNetworks returns the current selection as a new
 * list.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.api.Api;
import ru.ralvavio.iam.helpers.Prefs;
import ru.ralvavio.iam.models.SocialNetwork;

public class SocialShareAdapter extends BaseAdapter {
    private static final boolean NOCACHE = true;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<SocialNetwork> items;
    /**
     * Holds the ids of selected networks; because it is a HashSet, duplicates collapse and
     * iteration order is unspecified.
     */
    private HashSet<String> mSelectedNetworks = new HashSet<String>();

    public SocialShareAdapter(Context context, List<SocialNetwork> objects, Collection<String> selectedItems) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        items = objects;

        // The constructor copies the caller's ids, so later changes to selectedItems don't alter
        // the selection; selectedItems itself must be non-null.
        mSelectedNetworks.addAll(selectedItems);
    }

    @Override
    public int getCount() {
        // A null list reports zero cells, so getView and getItem are not asked for any position.
        return items != null ? items.size() : 0;
    }

    @Override
    public SocialNetwork getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on each call and convertView is not reused; passing parent with
        // false applies the root's layout params without attaching the cell.
        convertView = mLayoutInflater.inflate(R.layout.item_social_share_icon, parent, false);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        ProgressBar pbProgressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

        SocialNetwork ss = items.get(position);

        // Clears any earlier bitmap before the asynchronous load starts.
        imageView.setImageBitmap(null);

        AQuery aq = new AQuery(convertView);

        // Selected ids get the coloured icon and all others the gray one; both are paths appended
        // to the current node address.
        String imfUrl = mSelectedNetworks.contains(ss.id) ? ss.icon : ss.gray_icon;
        String node = Prefs.getStringProperty(Api.CURRENT_NODE);
        if (node.startsWith("https://"))
            node = node.replaceFirst("https:" , "http:");
        // AQuery caches the image in memory and on disk and shows the progress bar until the image
        // arrives; it fades the image in only when fetched from the network and sizes the view to
        // a 1:1 ratio.
        aq.id(imageView)
                .progress(pbProgressBar)
                .image(node + imfUrl, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK,
                        1f);

        return convertView;
    }

    public void onClick(int position) {
        SocialNetwork ss = getItem(position);
        onClick(ss.id);
    }

    /**
     * Toggles membership: a selected id is removed and any other id is added, even one not in the
     * list; notifyDataSetChanged then redraws the icons.
     */
    public void onClick(String socialId) {
        if (mSelectedNetworks.contains(socialId))
            mSelectedNetworks.remove(socialId);
        else
            mSelectedNetworks.add(socialId);
        notifyDataSetChanged();
    }

    public List<String> getSelectedSocialNetworks() {
        // Returns a copy, so callers can't change the selection through it; its order follows the
        // set, not adapter positions.
        return new ArrayList<String>(mSelectedNetworks);
    }
}
