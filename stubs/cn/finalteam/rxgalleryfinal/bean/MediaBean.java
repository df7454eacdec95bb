/*
 * Stand-in for RxGalleryFinal's MediaBean (not served here): one image of the device's media
 * store, as the gallery stand-in's picker returns it. Both paths are the image file itself.
 */
package cn.finalteam.rxgalleryfinal.bean;

public class MediaBean {

    private String originalPath;

    public MediaBean(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    /** No thumbnails are made: this is the image file itself. */
    public String getThumbnailSmallPath() {
        return originalPath;
    }
}
