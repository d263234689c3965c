/*
 * Carries one user id string, fixed once in the constructor.
 */
package ru.ralvavio.iam.events;

public class MessageMediaFileUploadedEvent {
    public final String userId;

    public MessageMediaFileUploadedEvent(String userId) {
        this.userId = userId;
    }
}
