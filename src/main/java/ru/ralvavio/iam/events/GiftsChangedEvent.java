/*
 * Carries one user id string, set once in the constructor.
 */
package ru.ralvavio.iam.events;

public class GiftsChangedEvent {
    public final String userId;

    public GiftsChangedEvent(String userId) {
        this.userId = userId;
    }
}
