/*
 * ActiveRecord row for a photo tied to a numeric user_id, with likes data; toString returns the
 * image string.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class PhotoModel extends ActiveRecordBase {

    public long user_id;
    public String image;
    public String src;
    public String likes;
    public int likesCount;

    @Override
    public String toString() {
        return image;
    }
}
