/*
 * Stand-in for RxGalleryFinal's IMultiImageCheckedListener (not served here): told of each tick in
 * the picker, and of a tick refused because maxSize images are already ticked.
 */
package cn.finalteam.rxgalleryfinal.ui.base;

public interface IMultiImageCheckedListener {
    void selectedImg(Object t, boolean isChecked);

    void selectedImgMax(Object t, boolean isChecked, int maxSize);
}
