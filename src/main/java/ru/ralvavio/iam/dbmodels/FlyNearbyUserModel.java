/*
 * ActiveRecord row holding one numeric user_id; toString returns it as text, e.g. 42 gives "42".
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class FlyNearbyUserModel extends ActiveRecordBase {

    public long user_id;

    @Override
    public String toString() {
        return user_id + "";
    }
}
