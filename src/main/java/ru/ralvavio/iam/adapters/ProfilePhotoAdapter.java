/*
 * Shows profile photos from a list of URL strings, loading each one asynchronously with AQuery;
 * the entry "new" shows a placeholder drawable instead.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.util.List;

import ru.ralvavio.iam.R;

public class ProfilePhotoAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private List<String> items;

    public ProfilePhotoAdapter(Context context, List<String> items) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each photo is half the parent's height minus 3 dp converted to pixels, and this size is
        // also appended to the image URL.
        int photoSize = (int) ((parent.getLayoutParams().height / 2) - 3 * mContext.getResources().getDisplayMetrics().density);
        ImageView result = (ImageView) convertView;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_profile_photo, parent, false);
            // The height is set only when a cell is first inflated; recycled cells keep it.
            convertView.getLayoutParams().height = photoSize;
            result = (ImageView) convertView;
        }

        String item = items.get(position);
        if ("new".equals(item)) {
            result.setImageResource(R.drawable.profile_photo);
            result.setScaleType(ImageView.ScaleType.CENTER);
        } else {
            // Clears the previous image from a recycled view so it does not show while the new one
            // loads.
            result.setImageBitmap(null);
            AQuery aq = new AQuery(convertView);
            aq.id(result).image((item + "/" + photoSize), true, true, 0, 0, null, -2, 1.0f);
        }
        return convertView;
    }
}
