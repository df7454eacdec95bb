/*
 * Wraps MaterialDialog.Builder in static helpers that each configure a dialog and call show() at
 * once, so the dialog is on screen when the helper returns. Each helper fixes its own mix of
 * title, content, list items, custom view, button texts, callbacks and colours. The returned
 * MaterialDialog lets callers dismiss or update the dialog later; showContinueDialog is the one
 * helper that returns nothing. Colour arguments are resource IDs resolved through the activity's
 * resources, not colour values, and button labels given as R.string IDs are looked up the same
 * way.
 */
package com.jalroto.amsu_lib_ble2.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalroto.amsu_lib_ble2.R;

import java.util.List;

public class DialogHelper {

    /**
     * Centres the title and passes false as customView's second argument, which keeps contentView
     * out of a scroll wrapper. Only the positive button gets a callback; the cancel text has no
     * handler of its own here.
     */
    public static MaterialDialog showCustomViewDialog(Context context, String title, String ok, String cancel, View contentView, MaterialDialog.SingleButtonCallback singleButtonCallback) {
        return new MaterialDialog.Builder(context)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .customView(contentView, false)
                .positiveText(ok)
                .negativeText(cancel)
                .onPositive(singleButtonCallback)
                .show();
    }

    /**
     * Shows only the custom view, with no title, text or button labels, so any controls the user
     * acts on come from contentView itself.
     */
    public static MaterialDialog showCustomViewDialog(Activity activity, View contentView) {
        return new MaterialDialog.Builder(activity)
                .customView(contentView, false)
                .show();
    }

    public static MaterialDialog showHintDialogNoNegative(Activity activity, String content, String positiveText, MaterialDialog.SingleButtonCallback singleButtonCallback) {

        // A single positive button with no title, unlike showHintDialog, which also adds a cancel
        // button.
        return new MaterialDialog.Builder(activity)
                .content(content)
                .positiveText(positiveText)
                .onPositive(singleButtonCallback)
                .show();
    }

    public static MaterialDialog showCommonDialog(Activity activity, String title, String content, String positiveText, MaterialDialog.SingleButtonCallback singleButtonCallback) {

        // The negative label comes from the cancel_label string resource and is given no callback.
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .negativeText(R.string.cancel_label)
                .onPositive(singleButtonCallback)
                .show();
    }

    public static MaterialDialog showCommonNoNegativeDialog(Activity activity, String title, String content, String positiveText, MaterialDialog.SingleButtonCallback singleButtonCallback, int color) {

        // Both button colours are set from the color resource, but only a positive label is given.
        return new MaterialDialog.Builder(activity)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .content(content)
                .positiveColor(activity.getResources().getColor(color))
                .negativeColor(activity.getResources().getColor(color))
                .positiveText(positiveText)
                .onPositive(singleButtonCallback)
                .show();
    }

    public static MaterialDialog showHintDialog(Activity activity, String content, String positiveText, MaterialDialog.SingleButtonCallback singleButtonCallback) {

        // Like showCommonDialog without a title, with both buttons coloured from the fixed
        // main_color resource instead of a caller's colour.
        return new MaterialDialog.Builder(activity)
                .content(content)
                .positiveColor(activity.getResources().getColor(R.color.main_color))
                .negativeColor(activity.getResources().getColor(R.color.main_color))
                .positiveText(positiveText)
                .negativeText(R.string.cancel_label)
                .onPositive(singleButtonCallback)
                .show();
    }

    public static MaterialDialog showHintDialog2(Activity activity, String content, String negativeText, String positiveText, MaterialDialog.SingleButtonCallback p_singleButtonCallback, MaterialDialog.SingleButtonCallback n_singleButtonCallback, int color) {

        // Both buttons get their own texts and callbacks: p_singleButtonCallback for positive and
        // n_singleButtonCallback for negative, and the color resource applies to both.
        return new MaterialDialog.Builder(activity)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .onPositive(p_singleButtonCallback)
                .onNegative(n_singleButtonCallback)
                .positiveColor(activity.getResources().getColor(color))
                .negativeColor(activity.getResources().getColor(color))
                .show();
    }

    public static MaterialDialog showHintDialog3(Activity activity, String content, String negativeText, String positiveText, MaterialDialog.SingleButtonCallback p_singleButtonCallback, MaterialDialog.SingleButtonCallback n_singleButtonCallback, int color) {

        // Builds the same dialog as showHintDialog2 from the same parameters.
        return new MaterialDialog.Builder(activity)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .onPositive(p_singleButtonCallback)
                .onNegative(n_singleButtonCallback)
                .positiveColor(activity.getResources().getColor(color))
                .negativeColor(activity.getResources().getColor(color))
                .show();
    }

    public static MaterialDialog showHintDialog3(Activity activity,String title, String content, String negativeText, String positiveText, MaterialDialog.SingleButtonCallback p_singleButtonCallback, MaterialDialog.SingleButtonCallback n_singleButtonCallback, int color) {

        // Overload of showHintDialog3 that adds a title above the content.
        return new MaterialDialog.Builder(activity)
                .title(title)
                .content(content)
                .positiveText(positiveText)
                .negativeText(negativeText)
                .onPositive(p_singleButtonCallback)
                .onNegative(n_singleButtonCallback)
                .positiveColor(activity.getResources().getColor(color))
                .negativeColor(activity.getResources().getColor(color))
                .show();
    }

    public static MaterialDialog showListDialog(Activity activity, String title, List<String> contentLists, MaterialDialog.ListCallback listCallbackMultiChoice) {

        // Lists contentLists under a centred title; the callback runs when an item is tapped and
        // receives its position and text.
        return new MaterialDialog.Builder(activity)
                .title(title)
                .titleGravity(GravityEnum.CENTER)
                .items(contentLists)
                .itemsCallback(listCallbackMultiChoice)
                .show();
    }

    public static void showContinueDialog(Activity activity, List<String> mContentList, MaterialDialog.ListCallback listCallbackMultiChoice) {
        // cancelable(false) and canceledOnTouchOutside(false) stop the back key and outside taps
        // from dismissing it, so the user has to answer through an item. The title comes from
        // title_continue_dialog, and the items are centred.
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.title_continue_dialog))
                .titleGravity(GravityEnum.CENTER)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .items(mContentList)
                .itemsGravity(GravityEnum.CENTER)
                .itemsCallback(listCallbackMultiChoice)
                .show();
    }

}
