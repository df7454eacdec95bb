package com.alberia.marathon.entity;

/**
 * id : 2
 * fromuid : 9
 * touid : 0
 * updatetime : 1521701041215
 * comment : 多睡觉了
 * toicon :
 * frommarathonid : 5
 * pictureurl : [{"url":""},{"url":""}]
 */

public class CommentEntity {
    public int id;
    public int fromuid;
    public int touid;
    public long updatetime;
    public String comment;
    public String toicon;
    public String touname;
    public int frommarathonid;
    /**
     * A single string; the url list shown in the sample has to be parsed out of it.
     */
    public String pictureurl;

}
