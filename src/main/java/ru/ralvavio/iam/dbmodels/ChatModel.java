/*
 * ActiveRecord row with a user_id and a lastDateActivity value; toString shows just the user_id.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class ChatModel extends ActiveRecordBase {

    public String user_id;
    public long lastDateActivity;

    @Override
    public String toString() {
        return user_id;
    }
}
