/*
 * Wraps a user with a distance, where NULL_DISTANCE (-1) marks that no distance is known.
 */
package ru.ralvavio.iam.adaptermodels;

import ru.ralvavio.iam.models.User;

public class UsersAdapterModel {
    public static final long NULL_DISTANCE = -1;

    public User user;
    public long distance;

    public UsersAdapterModel(User user, long distance){
        this.user = user;
        this.distance = distance;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equals = false;
        if(obj != null && obj instanceof UsersAdapterModel){
            UsersAdapterModel model = (UsersAdapterModel)obj;
            // Two models without a user match only on equal distance; with a user, User.equals
            // decides and distance is ignored, so a user-less model never equals one that has a
            // user.
            if(user == null && model.user == null){
                if(distance == model.distance){
                    equals = true;
                }
            }
            else if(user != null) {
                equals = user.equals(model.user);
            }
        }
        return equals;
    }
}
