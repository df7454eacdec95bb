/*
 * Stand-in for RxGalleryFinal's ImageLoaderType (not served here). The picker shows file names,
 * so the choice of image loader changes nothing.
 */
package cn.finalteam.rxgalleryfinal.imageloader;

public enum ImageLoaderType {
    GLIDE
}
