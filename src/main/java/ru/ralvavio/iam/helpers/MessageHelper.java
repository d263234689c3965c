/*
 * Turns a chat message's type and body into a short preview text, for both a stored message model
 * and a last-chat summary. init must run first, since non-text types are read from string
 * resources through the saved context.
 */
package ru.ralvavio.iam.helpers;

import android.content.Context;

import ru.ralvavio.iam.R;
import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.models.LastChatMessage;

public class MessageHelper {

    private static Context sContext;

    public static void init(Context context) {
        sContext = context;
    }

    public static String getMessageDescription(LastChatMessage message) {
        return getMessageDescription(message.type, message.message);
    }

    public static String getMessageDescription(MessageModel message) {
        return getMessageDescription(message.type, message.body);
    }

    private static String getMessageDescription(String type, String body) {
        String result = null;
        // Text messages show their body; each other known type maps to a fixed resource string,
        // "chat_error" reusing the system one, and an unknown type yields null. type must not be
        // null.
        if (type.equals("text"))
            result = body;
        else if (type.equals("image"))
            result = sContext.getString(R.string.last_message_type_image);
        else if (type.equals("location"))
            result = sContext.getString(R.string.last_message_type_gps);
        else if (type.equals("system"))
            result = sContext.getString(R.string.last_message_type_system);
        else if (type.equals("gift"))
            result = sContext.getString(R.string.last_message_type_gift);
        else if (type.equals("contact"))
            result = sContext.getString(R.string.last_message_type_contact);
        else if (type.equals("audio"))
            result = sContext.getString(R.string.last_message_type_audio);
        else if (type.equals("chat_error"))
            result = sContext.getString(R.string.last_message_type_system);

        return result;
    }

}
