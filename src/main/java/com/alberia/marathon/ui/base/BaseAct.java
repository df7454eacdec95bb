/*
 * Base activity that drops rapid repeat taps and offers a firmware update dialog. Each resume
 * registers the activity with MPApp as the current one. showUpdateDialog builds its dialog on that
 * current activity. Its "update now" button starts DeviceUpdateAct from this activity, passing the
 * firmware details as extras. A forced update has no "later" button, and each instance shows the
 * dialog at most once.
 */
package com.alberia.marathon.ui.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.ui.main.DeviceUpdateAct;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.view.TopbarView;
import com.alberia.marathon.view.TopbarWhite;

public class BaseAct extends FragmentActivity {
    public TopbarView topbarView;
    public TopbarWhite topbarWhite;
    public LoadDialogUtils loadDialogUtils;

    /**
     * Consumes an ACTION_DOWN that comes within a second of the last accepted one; every other
     * event type, including the rest of that gesture, still goes to the normal dispatch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        //避免快速双击
        if(event.getAction() == MotionEvent.ACTION_DOWN && isFastDoubleClick()){
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Time of the last accepted touch-down. It starts at 0, so the first touch is always accepted.
     */
    private long lastClickTime;

    /**
     * lastClickTime moves only when a tap is accepted, so rejected taps do not stretch the window.
     * Example: taps at 0, 600 and 1100 ms give accept, reject, accept. A negative gap, as after a
     * clock change, counts as accepted.
     */
    private boolean isFastDoubleClick(){
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if ( 0<= timeD && timeD <= 1000 ) {
            return true;
        }
        lastClickTime = time;
        return false;
    }


    /**
     * This field is private and is only ever set to true, so once a dialog has been shown this
     * instance shows no more.
     */
    private boolean isShowUpdateDialog = false;
    private AlertDialog alertDialog;

    public void showUpdateDialog(boolean isNeedUpdate,boolean qiangzhi,String newFirmware,String newFirmwarePath,String remark) {
        if (MPApp.getCurrentActivity() == null || !isNeedUpdate)
            return;
        // qiangzhi selects the forced variant, which has only the "update now" button; the other
        // variant adds an "update later" button that just dismisses.
        if(qiangzhi){
            alertDialog = new AlertDialog.Builder(MPApp.getCurrentActivity())
                    .setTitle(getString(R.string.find_new_version))//设置对话框的标题
                    .setMessage(getString(R.string.new_firmware_version_updated))//设置对话框的内容
                    //设置对话框的按钮
                    .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoUpdateAct(isNeedUpdate,qiangzhi,newFirmware,newFirmwarePath,remark);
                        }
                    }).create();
        }else{
            alertDialog = new AlertDialog.Builder(MPApp.getCurrentActivity())
                    .setTitle(getString(R.string.find_new_version))//设置对话框的标题
                    .setMessage(getString(R.string.new_firmware_version_updated))//设置对话框的内容
                    //设置对话框的按钮
                    .setPositiveButton(getString(R.string.update_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gotoUpdateAct(isNeedUpdate,qiangzhi,newFirmware,newFirmwarePath,remark);
                        }
                    }).setNegativeButton(getString(R.string.update_later), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
        }

        if (alertDialog != null && !isShowUpdateDialog) {
            // Back and outside touches cannot close the dialog, so the user must press one of its
            // buttons.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
            // The buttons exist only after show(), so they can be coloured only after that call.
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.main_theme_color));
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.main_theme_color));
            isShowUpdateDialog = true;
        }
    }

    private void gotoUpdateAct(boolean isNeedUpdate,boolean qiangzhi,String newFirmware,String newFirmwarePath,String remark) {
        Intent mIntent = new Intent(BaseAct.this, DeviceUpdateAct.class);
        mIntent.putExtra("isNeedUpdate",isNeedUpdate);
        mIntent.putExtra("newFirmware",newFirmware);
        mIntent.putExtra("newFirmwarePath",newFirmwarePath);
        mIntent.putExtra("qiangzhi",qiangzhi);
        mIntent.putExtra("remark",remark);
        startActivity(mIntent);
    }


    /**
     * Registers this activity as the current one, so showUpdateDialog attaches its dialog to
     * whichever activity is in front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MPApp.getInstance().setCurrentActivity(this);
    }

    public void hideUpdateDialog() {
        if (alertDialog != null)
            alertDialog.dismiss();
    }

}
