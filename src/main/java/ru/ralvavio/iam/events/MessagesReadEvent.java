/*
 * Pairs a user id with a new-message count, both fixed once the event is built.
 */
package ru.ralvavio.iam.events;

public class MessagesReadEvent {
    public final String userId;
    public final int newMessagesCount;

    public MessagesReadEvent(String userId, int newMessagesCount) {
        this.userId = userId;
        this.newMessagesCount = newMessagesCount;
    }

}
