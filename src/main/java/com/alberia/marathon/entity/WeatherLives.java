/*
 * Holds one current-weather reading for a city. Every field, including temperature and humidity,
 * stays a String, so callers must parse numbers themselves.
 */
package com.alberia.marathon.entity;

/**
 * {"province":"湖南","city":"长沙市","adcode":"430100","weather":"阴","temperature":"15","winddirection":"北","windpower":"≤3","humidity":"75","reporttime":"2018-06-06 10:00:00"}
 */

public class WeatherLives {
    public String province;
    public String city;
    public String adcode;
    public String weather;
    public String temperature;
    public String winddirection;
    public String windpower;
    public String humidity;
    public String reporttime;
}
