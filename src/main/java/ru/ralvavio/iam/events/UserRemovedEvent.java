/*
 * Carries the id of one user, fixed once in the constructor.
 */
package ru.ralvavio.iam.events;

public class UserRemovedEvent {
    public final String userId;

    public UserRemovedEvent(String userId) {
        this.userId = userId;
    }
}
