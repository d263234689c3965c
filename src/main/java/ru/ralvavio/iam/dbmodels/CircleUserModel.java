/*
 * ActiveRecord link row joining a circle_id to a user_id; two instances are equal when their
 * getID() values match, whatever those fields hold.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class CircleUserModel extends ActiveRecordBase {

    public long circle_id;
    public long user_id;

    @Override
    public boolean equals(Object o) {
        return o != null && o instanceof CircleUserModel && this.getID() == ((CircleUserModel) o).getID();
    }
}
