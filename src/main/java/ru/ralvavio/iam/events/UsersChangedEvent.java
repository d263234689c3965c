/*
 * Wraps a list of users, held by reference without a copy.
 */
package ru.ralvavio.iam.events;

import java.util.List;

import ru.ralvavio.iam.models.User;

public class UsersChangedEvent {
    public final List<User> users;

    public UsersChangedEvent(List<User> users) {
        this.users = users;
    }
}
