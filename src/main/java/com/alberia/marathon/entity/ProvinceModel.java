/*
 * Holds one province's name, fixed at construction, and a city list that callers fill through the
 * returned list itself.
 */
package com.alberia.marathon.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 省份及其城市（assets/province_data.xml）
 */
public class ProvinceModel {
    private final String name;
    private final List<String> cityList = new ArrayList<>();

    public ProvinceModel(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getCityList() {
        return cityList;
    }
}
