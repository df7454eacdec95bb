/*
 * Wraps one picked image, as a file path or a gallery MediaBean, tagged with a list item type that
 * defaults to the image type.
 */
package com.alberia.marathon.entity

import cn.finalteam.rxgalleryfinal.bean.MediaBean

import com.alberia.marathon.constants.Constants
import com.chad.library.adapter.base.entity.MultiItemEntity

class SelectImageBean : MultiItemEntity {
    //用于保存图片地址
    var imageFilePath: String? = null
    var mediaBean: MediaBean? = null
    /**
     * Only the two-argument constructor or setItemType changes this, so an add tile needs one of
     * them.
     */
    private var itemType: Int = Constants.IdeaImage_Item

    constructor() {}
    constructor(imageFilePath: String, itemType: Int) {
        this.imageFilePath = imageFilePath
        this.itemType = itemType
    }

    constructor(imageFilePath: String) {
        this.imageFilePath = imageFilePath
    }

    constructor(mediaBean: MediaBean) {
        this.mediaBean = mediaBean
    }

    override fun getItemType(): Int {
        return itemType
    }

    fun setItemType(itemType: Int) {
        this.itemType = itemType
    }
}
