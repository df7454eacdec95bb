package com.alberia.marathon.entity;

//lastData": {
//         "timestamp": 2,
//         "time": 15000,
//         "distance": 2,
//         "section": 1,
//         "calorie": 10.34,
//         "state": 1,
//         "intervalstate":0,//0或者1  0是匀速 1是间歇
//         "id": 23,
//         "userid": 16,
//         "aae":9,
//         "ahr":12
//         }

public class HomeLastEntity {

    /**
     * The sample's calorie has no field here. speedChange is a String and does not appear in the
     * sample.
     */
    public long timestamp;
    public int time;
    public float distance;
    public int section;

    public int state;
    public int id;
    public String speedChange;
    public String userid;
    public int aae;
    public int ahr;
    public int intervalstate;
}
