/*
 * ActiveRecord row holding a single numeric user_id, which toString returns as text.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class CloseUserModel extends ActiveRecordBase {

    @Override
    public String toString() {
        return user_id + "";
    }

    public long user_id;
}
