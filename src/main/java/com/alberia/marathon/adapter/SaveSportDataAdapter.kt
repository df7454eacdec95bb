/*
 * Shows picked images plus an add tile: the adapter starts empty, maps each item's type to one of
 * two row layouts, and loads a picture only into image rows.
 */
package com.alberia.marathon.adapter

import android.text.TextUtils
import android.widget.ImageButton

import com.alberia.marathon.R
import com.alberia.marathon.constants.Constants
import com.alberia.marathon.entity.SelectImageBean
import com.alberia.marathon.utils.RunUtil
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

import java.util.ArrayList

class SaveSportDataAdapter : BaseMultiItemQuickAdapter<SelectImageBean, BaseViewHolder>(ArrayList()) {
    init {
        // The add type is only inflated; convert binds nothing to it.
        addItemType(Constants.IdeaImage_Add, R.layout.item_save_sport_add)
        addItemType(Constants.IdeaImage_Item, R.layout.item_save_sport_images)
    }

    override fun convert(helper: BaseViewHolder, item: SelectImageBean) {
        if (item.getItemType() == Constants.IdeaImage_Item) {
            val iv_picture = helper.getView<ImageButton>(R.id.iv_picture)
            val imageFilePath = item.imageFilePath
            // A non-empty file path wins; otherwise the picked media's small thumbnail is used,
            // which is null when no media is set.
            if (!TextUtils.isEmpty(imageFilePath)) {
                RunUtil.displayImage(mContext, imageFilePath, iv_picture)
            } else {
                RunUtil.displayImage(mContext, item.mediaBean?.thumbnailSmallPath, iv_picture)
            }
        }
    }
}
