/*
 * Stand-in for RxGalleryFinal's ImageMultipleResultEvent (not served here): the images ticked in
 * the picker, in the order they were ticked (those ticked before opening it first).
 */
package cn.finalteam.rxgalleryfinal.rxbus.event;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;

import java.util.List;

public class ImageMultipleResultEvent {

    private final List<MediaBean> result;

    public ImageMultipleResultEvent(List<MediaBean> result) {
        this.result = result;
    }

    public List<MediaBean> getResult() {
        return result;
    }
}
