/*
 * Plain holder of one chat row: contact, message, sender flag, header and avatar fields.
 */
package ru.ralvavio.iam.adaptermodels;

import ru.ralvavio.iam.dbmodels.MessageModel;
import ru.ralvavio.iam.models.User;

public class ChatAdapterModel {
    public User contact;
    public MessageModel message;
    public Integer sex;
    public boolean myMessage;
    public String header;
    public String avatar;
}
