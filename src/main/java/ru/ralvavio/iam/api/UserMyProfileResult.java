/*
 * Result holder that groups a User with its Profile in one object.
 */
package ru.ralvavio.iam.api;

import ru.ralvavio.iam.models.Profile;
import ru.ralvavio.iam.models.User;

public class UserMyProfileResult {

    public User user;
    public Profile profile;
}
