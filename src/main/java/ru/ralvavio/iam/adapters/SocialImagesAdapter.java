package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;

import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.helpers.LayoutHelper;
import ru.ralvavio.iam.models.SocialPhoto;

/**
 * Square previews of social network photos, three to a row. The list is the caller's own and grows
 * page by page.
 */
public class SocialImagesAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<SocialPhoto> mItems;

    public SocialImagesAdapter(Context context, List<SocialPhoto> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public SocialPhoto getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_social_image, parent, false);
        }
        // Cells are square, at the size SocialImagesActivity requested the previews.
        int ww = LayoutHelper.getWindowWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        convertView.getLayoutParams().height = ww / 3
                - mContext.getResources().getDimensionPixelSize(R.dimen.social_images_horizontal_spacing) * 2;
        AQuery aq = new AQuery(convertView);
        aq.id(R.id.imageView).progress(R.id.progressBar)
                .image(getItem(position).pre, true, true, 0, 0, null, AQuery.FADE_IN_NETWORK, 1f);
        return convertView;
    }
}
