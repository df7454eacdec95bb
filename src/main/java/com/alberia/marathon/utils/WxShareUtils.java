/*
 * Shares a bitmap as an image message through the WeChat open SDK. The image is compressed first,
 * and a 150×150 thumbnail of it is encoded as PNG bytes. The request carries a transaction id
 * built from a type prefix and the current time, and the caller's shareType is used as the scene.
 * bmpToByteArray is public and can be used on its own.
 */
package com.alberia.marathon.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

public class WxShareUtils {

    private static final int THUMB_SIZE = 150;

    public static void sharePicture(Context context, Bitmap image, int shareType) {
        Bitmap thumbBmp;
        // From here on, image refers to the compressed bitmap, and that bitmap is the one recycled
        // below.
        image = ImageUtils.compressShareImage(image);
        String appId = "YOUR_WX_APP_ID";
        IWXAPI api = WXAPIFactory.createWXAPI(context, appId);
        WXImageObject imgObj = new WXImageObject(image);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        thumbBmp = Bitmap.createScaledBitmap(image, THUMB_SIZE, THUMB_SIZE,
                true);
        // Recycled only after createScaledBitmap has read it to make the thumbnail.
        image.recycle();
        msg.thumbData = bmpToByteArray(thumbBmp);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("imgshareappdata");
        req.message = msg;
//		参数表示分享给朋友还是朋友圈。
        req.scene = shareType;
        api.sendReq(req);
    }

    public static byte[] bmpToByteArray(final Bitmap bmp) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // PNG is lossless, so Android ignores the quality value of 100 here.
        bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
        return output.toByteArray();
    }

    private static String buildTransaction(final String type) {
        // The current milliseconds are appended to the type, giving a different id on each call. A
        // null type yields just the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

}
