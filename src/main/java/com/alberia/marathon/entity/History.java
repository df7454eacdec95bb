package com.alberia.marathon.entity;

import java.util.List;

/**
 * "newComments":true,	//新评论
 * 	"newFromUsers":1,
 * 	"list":[
 * {
 * timestamp,
 * time,
 * distance,
 * calorie,
 * section,
 * state,
 * id,
 * userid,
 * aae,
 * ahr,
 * intervalstate,
 * showec
 * },
 */

public class History {

    public List<HistoryData> list;

    /**
     * year and month are not in the sample response, so they stay 0 unless set.
     */
    public int year;
    public int month;

    /**
     * 新粉丝 0或者1 ,>0
     */
    public int newFromUsers;

}
