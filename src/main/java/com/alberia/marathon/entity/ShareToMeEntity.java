/*
 * Holds one entry of the marathonuserinfo list: a user's id, name, icon and lastSportTime, kept as
 * a long millisecond timestamp.
 */
package com.alberia.marathon.entity;

//	"marathonuserinfo":[{
//        "lastSportTime":1525166939147,
//                "icon":"",
//                "id":4,
//                "userName":"昵称005"
//    }
//    ]

public class ShareToMeEntity {

    public long lastSportTime;
    public String icon;
    public int id;
    public String userName;
}
