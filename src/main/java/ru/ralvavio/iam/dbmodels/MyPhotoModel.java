/*
 * ActiveRecord row for a photo with its server file name, likes, upload time, position and
 * notification id; toString returns the image string.
 */
package ru.ralvavio.iam.dbmodels;

import org.torvebex.activerecord.ActiveRecordBase;

public class MyPhotoModel extends ActiveRecordBase {

    public String image;
    public String fileNameOnServer;
    public String src;
    public String likes;
    public int likesCount;
    public long uploadTime;
    public int position;
    public int notificationId;

    @Override
    public String toString() {
        return image;
    }
}
