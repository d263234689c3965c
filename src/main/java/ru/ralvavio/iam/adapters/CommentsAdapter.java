/*
 * Lists comments with the author's avatar, name with age, date and text. In edit mode each row
 * shows an action button whose image depends on whether the comment is the user's own, and clicks
 * go to a listener the caller sets. Tapping an avatar opens the author's profile. setEditMode
 * toggles the button for all rows by refreshing the list.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.ralvavio.iam.OneUserActivity;
import ru.ralvavio.iam.R;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.helpers.UserHelper;
import ru.ralvavio.iam.models.CommentItem;

public class CommentsAdapter extends BaseAdapter {
    static class ViewHolder {
        ImageView ivAvatar;
        TextView tvName, tvDate, tvCommentBody;
        ImageButton btnEditAction;
    }

    /**
     * Gets the comment and its position when the action button is tapped in edit mode.
     */
    public interface OnCommentEditActionListener {
        void onCommentEditAction(CommentItem comment, int position);
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<CommentItem> items;

    private boolean mEditMode;

    /**
     * May be null; button taps are then ignored.
     */
    private OnCommentEditActionListener editActionListener;

    public CommentsAdapter(Context context, List<CommentItem> items) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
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
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Final so the click listeners below can capture it.
        final CommentItem item = items.get(position);

        final ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.item_comments_one, null);

            holder = new ViewHolder();
            holder.ivAvatar = (ImageView) convertView.findViewById(R.id.ivAvatar);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
            holder.tvCommentBody = (TextView) convertView.findViewById(R.id.tvCommentBody);
            holder.btnEditAction = (ImageButton) convertView.findViewById(R.id.btnEditAction);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String avatarUrl = UserHelper.getAvatarUrl(item.user);
        // Without an avatar URL a default round avatar is picked by the author's sex.
        if (avatarUrl == null) {
            ImageHelper.setDefaultRoundAvatar(holder.ivAvatar, item.user.sex, true);
        } else {
            // The photo is requested ten pixels smaller than the view's layout width, e.g. 100
            // gives 90, so the view needs a fixed width in its layout.
            int imageSize = holder.ivAvatar.getLayoutParams().width - 10;
            ImageHelper.setUserRoundedPhoto(imageSize,
                    avatarUrl, holder.ivAvatar, null);
        }


        holder.tvName.setText(NameHelper.makeUserName(item.user.name, item.user.age, item.user.notLoadedProfile));
        // date_create is in seconds; the long factor 1000L turns it into milliseconds in long
        // arithmetic, e.g. 60 becomes 60000.
        holder.tvDate.setText(DateHelper.getChatDate(item.date_create * 1000L));
        holder.tvCommentBody.setText(item.text);

        // Own comments get the delete image, others the complain image.
        holder.btnEditAction.setImageResource(item.isMine
                ? R.drawable.comments_delete_btn
                : R.drawable.comments_complain_btn
        );

        holder.btnEditAction.setVisibility(mEditMode ? View.VISIBLE : View.GONE);
        // The click listener is set only in edit mode; a recycled row keeps an older listener, but
        // its button is hidden outside edit mode.
        if (mEditMode) {
            holder.btnEditAction.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (editActionListener != null) {
                        editActionListener.onCommentEditAction(item, position);
                    }
                }
            });
        }

        holder.ivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The author's id goes both as userId and as a one-element ids list.
                Intent i = new Intent(mContext, OneUserActivity.class);
                i.putExtra("userId", item.user.id);
                ArrayList<String> ids = new ArrayList<>(1);
                ids.add(item.user.id);
                i.putExtra("ids", ids);
                mContext.startActivity(i);
            }
        });

        return convertView;
    }

    public void setEditMode(boolean editMode) {
        // Refreshes only on an actual change, so repeated calls with the same mode do nothing.
        if (mEditMode != editMode) {
            mEditMode = editMode;
            notifyDataSetChanged();
        }
    }

    public void setEditActionListener(OnCommentEditActionListener editActionListener) {
        this.editActionListener = editActionListener;
    }
}
