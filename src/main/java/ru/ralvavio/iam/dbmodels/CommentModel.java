/*
 * ActiveRecord row for a comment tied to an object given by object_id and object_type, with
 * deleted and uploadedToServer flags; toString joins mid and text with two spaces.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class CommentModel extends ActiveRecordBase {

    public String user_id;
    public String mid;
    public long date_create;
    public String text;
    public String object_id;
    public String object_type;
    public boolean deleted;
    public boolean uploadedToServer;

    @Override
    public String toString() {
        return mid + "  " + text;
    }
}
