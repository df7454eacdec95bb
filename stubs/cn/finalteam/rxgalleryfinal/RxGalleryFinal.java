/*
 * Stand-in for RxGalleryFinal (not served here): a builder that opens a plain picker of the
 * device's images (ui.GalleryPickActivity) and delivers the ticked ones, as an
 * ImageMultipleResultEvent, to the subscribed RxBusResultDisposable.
 * The picker never offers a camera and lists images only, whatever hideCamera()/image() say.
 */
package cn.finalteam.rxgalleryfinal;

import android.content.Context;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.imageloader.ImageLoaderType;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.ui.GalleryPickActivity;

import java.util.List;

public class RxGalleryFinal {

    private final Context context;
    private boolean multiple;
    private int maxSize = 1;
    private List<MediaBean> selected;
    private RxBusResultDisposable<ImageMultipleResultEvent> subscriber;

    private RxGalleryFinal(Context context) {
        this.context = context;
    }

    public static RxGalleryFinal with(Context context) {
        return new RxGalleryFinal(context);
    }

    public RxGalleryFinal hideCamera() {
        return this;
    }

    public RxGalleryFinal image() {
        return this;
    }

    public RxGalleryFinal multiple() {
        multiple = true;
        return this;
    }

    public RxGalleryFinal maxSize(int maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public RxGalleryFinal imageLoader(ImageLoaderType imageLoaderType) {
        return this;
    }

    /** The images shown ticked when the picker opens (copied at openGallery); null for none. */
    public RxGalleryFinal selected(List<MediaBean> selected) {
        this.selected = selected;
        return this;
    }

    public RxGalleryFinal subscribe(RxBusResultDisposable<ImageMultipleResultEvent> subscriber) {
        this.subscriber = subscriber;
        return this;
    }

    /** Opens the picker; without multiple() one image at most can be ticked. */
    public void openGallery() {
        GalleryPickActivity.open(context, multiple ? maxSize : 1, selected, subscriber);
    }
}
