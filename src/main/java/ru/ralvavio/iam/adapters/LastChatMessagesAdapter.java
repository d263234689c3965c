/*
 * Lists the latest message of each chat as a row showing the contact name, a message preview, a
 * date label, an unread badge and the avatar. Row ids come from the message ids and are declared
 * stable. For the user's own messages, a delivery status icon is drawn beside the preview. Taps on
 * the avatar are passed on as the row position to a ChatAdapter.OnAvatarClickListener.
 */
package ru.ralvavio.iam.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import ru.ralvavio.iam.helpers.DateHelper;
import ru.ralvavio.iam.helpers.ImageHelper;
import ru.ralvavio.iam.helpers.MessageHelper;
import ru.ralvavio.iam.helpers.NameHelper;
import ru.ralvavio.iam.models.LastChatMessage;
import ru.ralvavio.iam.models.User;

public class LastChatMessagesAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private List<LastChatMessage> messages;
    /**
     * Called without a null check when an avatar is tapped, so it must not be null.
     */
    private ChatAdapter.OnAvatarClickListener onAvatarClick;

    public LastChatMessagesAdapter(Context context, List<LastChatMessage> messages, ChatAdapter.OnAvatarClickListener onAvatarClick) {
        this.mContext = context;
        this.mLayoutInflater = LayoutInflater.from(mContext);
        this.messages = messages;
        this.onAvatarClick = onAvatarClick;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int i) {
        return messages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the message id, which hasStableIds below declares stable, so the list can keep
        // track of rows when the data changes.
        return messages.get(i).id;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        AQuery aq = new AQuery(view);

        LastChatMessage msg = messages.get(position);

        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();

            view = mLayoutInflater.inflate(R.layout.item_last_chat_message, null);

            holder.tvChatBody = (TextView) view.findViewById(R.id.tvChatBody);
            holder.ivChatAvatar = (ImageView) view.findViewById(R.id.ivChatAvatar);
            holder.tvChatDate = (TextView) view.findViewById(R.id.tvChatDate);
            holder.chatSeparator = view.findViewById(R.id.chatSeparator);
            holder.tvChatNewMessages = (TextView) view.findViewById(R.id.tvChatNewMessages);
            holder.tvChatName = (TextView) view.findViewById(R.id.tvChatName);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        if (view instanceof Checkable) {
            // Assumes the parent is a ListView; without a choice mode, a recycled checkable row is
            // unchecked.
            if (((ListView)viewGroup).getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                ((Checkable) view).setChecked(false);
            }
        }

        if (msg.myMessage) {
            int resource = 0;
            // delivery status: 0 - sending, 1 - sent, 2 - delivered
            switch (msg.delivery_status) {
                case 0: resource = R.drawable.chat_status_sending; break;
                case 1: resource = R.drawable.chat_status_sent; break;
                case 2: resource = R.drawable.chat_status_deliveried; break;
            }

            holder.tvChatBody.setCompoundDrawablesWithIntrinsicBounds(resource, 0, 0, 0);
        } else {
            // Other people's messages get no icon, which also clears one left on a recycled row.
            holder.tvChatBody.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        // Message timestamps are in seconds, so the day starts in milliseconds are divided by 1000
        // to compare them, and timestamps are multiplied by 1000 to format them.
        long todayStart = DateHelper.getTodayStart() / 1000L;
        long yesterdayStart = DateHelper.getYesterdayStart() / 1000L;

        int showToday = -1;
        int showYesterday = -1;
        int showLastDate = -1;

        // A message from today shows its time, one from yesterday shows the "yesterday" string,
        // and anything older shows a dd/MM/yyyy date; the three ranges do not overlap, so only one
        // label is set.
        if (msg.timestamp > todayStart && showToday == -1) {
            DateFormat format = DateFormat.getTimeInstance(DateFormat.SHORT);
            holder.tvChatDate.setText(format.format(new Date(msg.timestamp * 1000L)));
        }
        if (msg.timestamp <= todayStart && msg.timestamp > yesterdayStart && showYesterday == -1) {
            holder.tvChatDate.setText(view.getContext().getString(R.string.messages_yesterday));
        }
        if (msg.timestamp <= yesterdayStart && showLastDate == -1) {
            holder.tvChatDate.setText(new SimpleDateFormat("dd/MM/yyyy").format(new Date(msg.timestamp * 1000L)));
        }

        User user = msg.user;

        // The message must carry a non-null user, whose name, age and profile flag make up the
        // title.
        holder.tvChatName.setText(NameHelper.makeUserName(user.name, user.age, user.notLoadedProfile));

        // The unread badge is hidden at 0, shows the number from 1 to 9, and shows "9+" from 10
        // up.
        if (msg.newMessagesCount == 0) {
            aq.id(holder.tvChatNewMessages).gone();
        } else {
            if (msg.newMessagesCount < 10) {
                aq.id(holder.tvChatNewMessages).visible();
                aq.id(holder.tvChatNewMessages).text("" + msg.newMessagesCount);
            } else {
                aq.id(holder.tvChatNewMessages).visible();
                aq.id(holder.tvChatNewMessages).text("9+");
            }
        }

        ImageHelper.setAvatar(user, holder.ivChatAvatar, null);
        // The listener is set again on every bind so a recycled row reports its current position.
        holder.ivChatAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onAvatarClick.onClick(position);
            }
        });

        // The preview text comes from MessageHelper, so the body's type decides what is shown.
        holder.tvChatBody.setText(MessageHelper.getMessageDescription(msg));

        return view;
    }

    static class ViewHolder {
        TextView tvChatBody;
        ImageView ivChatAvatar;
        TextView tvChatDate;
        View chatSeparator;
        TextView tvChatNewMessages;
        TextView tvChatName;
        ImageView ivChatBody;
    }
}
