/*
 * Plain data holder, not an ActiveRecord row, for a url, a size and a preview.
 */
package ru.ralvavio.iam.dbmodels;

public class MediaFile {

    public String url;
    public long size;
    public String preview;
}
