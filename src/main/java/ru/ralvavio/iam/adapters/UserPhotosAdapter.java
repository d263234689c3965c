/*
 * Feeds an AdapterView with one image cell per photo URL. Cells are reused through a ViewHolder
 * that caches the ImageView, and each getView call starts an AQuery load of that URL with the
 * parent's width appended.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import ru.ralvavio.iam.R;

public class UserPhotosAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private String[] urls;

    public UserPhotosAdapter(Context context, String[] urls) {
        super();
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        this.urls = urls;
    }

    @Override
    public int getCount() {
        // urls must be non-null; an empty array yields no cells.
        return urls.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the stored URL without the width segment that getView appends.
        return urls[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Because the parent is null, the cell root's layout_ attributes are not applied; the
            // holder is kept as the tag, so recycled cells skip findViewById.
            convertView = mLayoutInflater.inflate(R.layout.one_user_photo, null);
            holder = new ViewHolder();
            holder.photo = (ImageView) convertView.findViewById(R.id.ivGridViewPhoto);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The grid's pixel width is added as a last path segment, e.g. url + "/720". Before the
        // grid is laid out this is "/0". Built on the cell, so the progress view is found in it.
        AQuery aq = new AQuery(convertView);
        // Memory and file caching are both on, and the 1f ratio makes the image view as tall as it
        // is wide.
        aq.id(holder.photo).progress(R.id.pbUserSmallPhotoLoading)
                .image(urls[position] + "/" + parent.getWidth(), true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1f);
        return convertView;
    }

    /**
     * Keeps the cell's ImageView so it is looked up once per inflated cell.
     */
    static class ViewHolder {
        ImageView photo;
    }
}
