/*
 * Plain data holder for sender and recipient avatar and sex; the Integer sex fields may be null.
 */
package ru.ralvavio.iam.api;

public class GiftViewResult {

    public String fromAvatar;
    public Integer fromSex;
    public String toAvatar;
    public Integer toSex;
}
