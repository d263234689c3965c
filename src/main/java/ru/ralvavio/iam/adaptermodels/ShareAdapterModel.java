/*
 * Holds one row of a share list: a header text and icon, plus a last chat message and a user, both
 * null unless given.
 */
package ru.ralvavio.iam.adaptermodels;

import ru.ralvavio.iam.models.LastChatMessage;
import ru.ralvavio.iam.models.User;

public class ShareAdapterModel {
    public String header;
    public int headerIcon;
    public LastChatMessage message = null;
    public User user = null;
    public boolean lastInGroup;

    public ShareAdapterModel(String header, int headerIcon, LastChatMessage message, User user){
        this.header = header;
        this.headerIcon = headerIcon;
        this.message = message;
        this.user = user;
    }
}
