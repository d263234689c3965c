/*
 * ActiveRecord row holding a single numeric user_id, with toString giving it as decimal text.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class InterestsUserModel extends ActiveRecordBase {

    public long user_id;

    @Override
    public String toString() {
        return user_id + "";
    }
}
