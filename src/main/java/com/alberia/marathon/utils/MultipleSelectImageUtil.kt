/*
 * Wraps an image-only, camera-less multi-select gallery picker and remembers the last selection so
 * it is preselected when the gallery next opens. openGallery sets the limit, subscribes to the
 * result event and opens the picker; the result list is stored and handed to the listener. remove
 * and clear edit that stored list, which changes what the next openGallery preselects.
 */
package com.alberia.marathon.utils

import android.content.Context

import cn.finalteam.rxgalleryfinal.RxGalleryFinal
import cn.finalteam.rxgalleryfinal.bean.MediaBean
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent

class MultipleSelectImageUtil(context:Context) {

    /**
     * Built once per instance, so these settings persist across calls; openGallery replaces the
     * limit of 8 each time.
     */
    private val rxGalleryFinal:RxGalleryFinal = RxGalleryFinal.with(context)
                                                                  .hideCamera()
                                                                  .image()
                                                                  .multiple()
                                                                  .maxSize(8)
                                                                  .imageLoader(ImageLoaderType.GLIDE)

    private var imageList:MutableList<MediaBean> ?= null

    fun openGallery(maxSize:Int, listener: MultipleSelectImageListener?){
        if (imageList!=null){
            rxGalleryFinal.selected(imageList)
        }

        rxGalleryFinal.maxSize(maxSize)
                      .subscribe(object :RxBusResultDisposable<ImageMultipleResultEvent>(){
                          override fun onEvent(imageMultipleResultEvent: ImageMultipleResultEvent) {
                              if (listener!=null){
                                  // The result is stored only when a listener is given, so a
                                  // selection made without a listener is not remembered.
                                  imageList = imageMultipleResultEvent.result
                                  // The listener is called only when the result is an ArrayList,
                                  // and it receives the same list object stored here, so later
                                  // remove or clear calls change what it holds.
                                  if (imageList is ArrayList<*>){
                                      listener?.onSelectedImage(imageList)
                                  }
                              }
                          }
                      })
                      .openGallery()
    }

    fun remove(bean: MediaBean){
        if (imageList!=null&&imageList!!.contains(bean)){
            imageList!!.remove(bean)
        }
    }

    fun clear(){
        if (imageList!=null&&!imageList!!.isEmpty()){
            imageList!!.clear()
        }
    }


    interface MultipleSelectImageListener{
        fun onSelectedImage(imageList: List<MediaBean>?)
    }

}
