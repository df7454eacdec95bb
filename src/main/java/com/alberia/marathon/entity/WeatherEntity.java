/*
 * Maps the weather service response shown above. status, count, info and infocode arrive as
 * Strings, and the current readings are in the lives list.
 */
package com.alberia.marathon.entity;

import java.util.List;

/**
 * {"status":"1","count":"1","info":"OK","infocode":"10000","lives":[{"province":"湖南","city":"长沙市","adcode":"430100","weather":"阴","temperature":"15","winddirection":"北","windpower":"≤3","humidity":"75","reporttime":"2018-06-06 10:00:00"}]}
 */

public class WeatherEntity {

    public String status;
    public String count;
    public String info;
    public String infocode;
    public List<WeatherLives> lives;
}
