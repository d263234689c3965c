/*
 * Pairs a user id with an unread message count, both final fields set in the constructor.
 */
package ru.ralvavio.iam.events;

public class MessagesArrivedEvent {
    public final String userId;
    public final int unreadMessagesNumber;

    public MessagesArrivedEvent(String userId, int unreadMessagesNumber) {
        this.userId = userId;
        this.unreadMessagesNumber = unreadMessagesNumber;
    }

}
