package com.alberia.marathon.entity;

/**
 * "icon": "image/20170918/20170918213453255640.png",
 * "id": 4,
 * "username": "昵称000N"
 */

public class SearchEntity {
    /**
     * In the sample, icon is a relative image path, not a full URL.
     */
    public String icon;
    public int id;
    public String username;

}
