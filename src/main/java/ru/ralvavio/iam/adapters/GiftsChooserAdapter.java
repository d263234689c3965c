package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.dbmodels.GiftCatalogModel;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.LayoutHelper;

/**
 * Gift tiles of one catalog group, three to a row. The list is the caller's own and is read live.
 */
public class GiftsChooserAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<GiftCatalogModel> mItems;

    public GiftsChooserAdapter(Context context, List<GiftCatalogModel> items) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public GiftCatalogModel getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A third of the full-width grid, less the item spacing on both sides, as in GiftsAdapter.
        // The window width is known before the grid is first measured.
        int columnWidth = (LayoutHelper.getWindowWidth() - viewGroup.getPaddingLeft() - viewGroup.getPaddingRight()) / 3;
        columnWidth -= mContext.getResources().getDimensionPixelSize(R.dimen.gift_grid_item_space) * 2;
        final int giftWidth = (int) (columnWidth * 160.0 / 176.0);

        final ImageView ivGift;
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.item_gift_chooser, viewGroup, false);
            ivGift = (ImageView) view.findViewById(R.id.ivGift);
            view.setTag(ivGift);
        } else {
            ivGift = (ImageView) view.getTag();
        }

        view.getLayoutParams().height = columnWidth;
        ivGift.getLayoutParams().width = giftWidth;
        ivGift.getLayoutParams().height = giftWidth;
        // Clears the recycled tile's previous gift before the new one loads.
        ivGift.setImageBitmap(null);
        ImageHelper.setUserRoundedPhoto(giftWidth, getItem(i).url, ivGift, null);
        return view;
    }
}
