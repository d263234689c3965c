package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.adaptermodels.ShareAdapterModel;
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.MessageHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.models.User;

/**
 * Mixes header rows, user rows and last-message rows; which one a row is depends on which field of
 * the model is set.
 */
public class ShareAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<ShareAdapterModel> mItems;

    public ShareAdapter(Context context, List<ShareAdapterModel> items) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ShareAdapterModel getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Ids are positions, so they stay stable only while the list order does not change.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).header == null;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * message takes priority over header, and a row with neither is a user row. The same order
     * picks the layout in getView, so the two must stay in step.
     */
    @Override
    public int getItemViewType(int position) {
        ShareAdapterModel item = mItems.get(position);
        return (item.message != null) ? 0 : ((item.header != null) ? 1 : 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        AQuery aq = new AQuery(convertView);
        ShareAdapterModel item = mItems.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            if (item.message != null) {
                convertView = mLayoutInflater.inflate(R.layout.item_last_chat_message, null);
            } else if (item.header != null) {
                convertView = mLayoutInflater.inflate(R.layout.item_share_header, null);
            } else {
                convertView = mLayoutInflater.inflate(R.layout.item_share_user, null);
            }
            // Lookups that do not exist in the inflated layout return null, so each layout fills
            // only the fields it contains.
            holder.tvHeader = (TextView) convertView.findViewById(R.id.tvHeader);
            holder.tvChatBody = (TextView) convertView.findViewById(R.id.tvChatBody);
            holder.ivChatAvatar = (ImageView) convertView.findViewById(R.id.ivChatAvatar);
            holder.tvChatDate = (TextView) convertView.findViewById(R.id.tvChatDate);
            holder.chatSeparator = convertView.findViewById(R.id.chatSeparator);
            holder.tvChatNewMessages = (TextView) convertView.findViewById(R.id.tvChatNewMessages);
            holder.tvChatName = (TextView) convertView.findViewById(R.id.tvChatName);
            convertView.setTag(holder);
            // A non-clickable avatar lets taps pass through to the row.
            if (holder.ivChatAvatar != null) {
                holder.ivChatAvatar.setClickable(false);
            }
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Clears any check state left on a recycled row when the list has no choice mode. Here
        // parent is assumed to be a ListView.
        if ((convertView instanceof Checkable) && (((ListView) parent).getChoiceMode() == AbsListView.CHOICE_MODE_NONE)) {
            ((Checkable) convertView).setChecked(false);
        }

        if (item.header != null) {
            holder.tvHeader.setText(item.header);
            holder.tvHeader.setCompoundDrawablesWithIntrinsicBounds(item.headerIcon, 0, 0, 0);
            holder.tvHeader.setCompoundDrawablePadding((int) (10 * mContext.getResources().getDisplayMetrics().density));
            holder.tvHeader.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            // User rows carry the user directly; message rows take it from the message.
            User user;
            if (item.user != null) {
                user = item.user;
            } else {
                user = item.message.user;
            }
            ImageHelper.setAvatar(user, holder.ivChatAvatar, null);
            holder.tvChatName.setText(NameHelper.makeUserName(user.name, user.age, user.notLoadedProfile));

            if (item.lastInGroup) {
                holder.chatSeparator.setVisibility(View.INVISIBLE);
            } else {
                holder.chatSeparator.setVisibility(View.VISIBLE);
            }

            if (item.message != null) {
                if (item.message.myMessage) {
                    int resId = 0;
                    // Only statuses 0, 1 and 2 have an icon; any other value leaves no icon.
                    switch (item.message.delivery_status) {
                        case 0:
                            resId = R.drawable.chat_status_sending;
                            break;
                        case 1:
                            resId = R.drawable.chat_status_sent;
                            break;
                        case 2:
                            resId = R.drawable.chat_status_deliveried;
                            break;
                    }
                    holder.tvChatBody.setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
                } else {
                    holder.tvChatBody.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }

                // Timestamps are in seconds, so the day starts are converted from milliseconds to
                // match.
                long nowSeconds = DateHelper.getTodayStart() / 1000, yesterdaySeconds = DateHelper.getYesterdayStart() / 1000;

                int today = -1, yesterday = -1, earlier = -1;
                // Messages from today show a short time, messages from yesterday show a fixed
                // label, and older ones show a dd/MM/yyyy date.
                if ((item.message.timestamp > nowSeconds) && (today == -1)) {
                    holder.tvChatDate.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(item.message.timestamp * 1000L)));
                }
                if ((item.message.timestamp <= nowSeconds) && (item.message.timestamp > yesterdaySeconds) && (yesterday == -1)) {
                    holder.tvChatDate.setText(convertView.getContext().getString(R.string.messages_yesterday));
                }
                if ((item.message.timestamp <= yesterdaySeconds) && (earlier == -1)) {
                    holder.tvChatDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date(item.message.timestamp * 1000L)));
                }

                // A count of 0 hides the badge, 1 to 9 is shown as is, and anything above 9 shows
                // "9+".
                if (item.message.newMessagesCount == 0) {
                    aq.id(holder.tvChatNewMessages).gone();
                } else {
                    if (item.message.newMessagesCount < 10) {
                        aq.id(holder.tvChatNewMessages).visible();
                        aq.id(holder.tvChatNewMessages).text("" + item.message.newMessagesCount);
                    } else {
                        aq.id(holder.tvChatNewMessages).visible();
                        aq.id(holder.tvChatNewMessages).text("9+");
                    }
                }
                holder.tvChatBody.setText(MessageHelper.getMessageDescription(item.message));
            }
        }
        return convertView;
    }

    static class ViewHolder {
        TextView tvHeader;
        TextView tvChatName;
        ImageView ivChatAvatar;
        TextView tvChatBody;
        ImageView ivChatBody;
        TextView tvChatDate;
        View chatSeparator;
        TextView tvChatNewMessages;
    }
}
