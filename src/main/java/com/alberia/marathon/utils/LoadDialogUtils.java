/*
 * Shows a full-width loading dialog with a message and arms a two-minute timeout on a Handler.
 * closeDialog dismisses the dialog and removes the pending timeout. If the timeout fires first,
 * UIHandler shows a network-timeout toast while isShowMsg is set and then calls closeDialog.
 */
package com.alberia.marathon.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;

public class LoadDialogUtils {

    private Context context;
    public static final int LOADING_TIMEOUT = 1;

    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    public static final int LOADING_TIMEOUT_MAX = 2 * 60 * 1000;
    private Dialog loadingDialog;
    private boolean isShowMsg = true;

    private UIHandler uiHandler;


    public LoadDialogUtils(Context context) {
        this.context = context;
        // Handler() with no Looper binds to the calling thread's Looper, so this object must be
        // built on a thread that has one, normally the main thread.
        uiHandler = new UIHandler(context);
    }

    /**
     * 显示加载中
     */
    public void startLoading(String msg) {
        // Each call builds a new dialog and replaces loadingDialog, so closeDialog reaches only
        // the latest one.
        View layoutLoading = LayoutInflater.from(context).inflate(R.layout.v_loading_pager, null);
        LinearLayout mMainView = (LinearLayout) layoutLoading.findViewById(R.id.dialog_loading_view);
        TextView tvMsg = (TextView) layoutLoading.findViewById(R.id.tv_msg);

        tvMsg.setText(msg);

        //加载中请求对话框， 方便请求后关闭
        loadingDialog = new Dialog(context, R.style.MyDialogStyle);
        // Back can dismiss the dialog, but the timeout stays queued and still shows its toast when
        // it fires.
        loadingDialog.setCancelable(true);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setContentView(mMainView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        //修改对话框的样式
        Window dlgwin = loadingDialog.getWindow();

        //修改宽度
        WindowManager.LayoutParams lp = dlgwin.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dlgwin.setGravity(Gravity.CENTER);
        dlgwin.setAttributes(lp);
        //对话框显示
        loadingDialog.show();

        //两分钟假如没有完成加载 ，自动关闭dialog
        uiHandler.sendEmptyMessageDelayed(LOADING_TIMEOUT, LOADING_TIMEOUT_MAX);
    }

    //关闭Dialog
    public void closeDialog() {
        // 关闭加载数据的对话框
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        //移除超时消息
        if (uiHandler.hasMessages(LOADING_TIMEOUT)) {
            // removeMessages clears every queued timeout, including those left by repeated
            // startLoading calls.
            uiHandler.removeMessages(LOADING_TIMEOUT);
        }
    }

    class UIHandler extends Handler {
        private Context activity;

        public UIHandler(Context mactivity) {

            activity = mactivity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // This only guards against a null Context passed to the constructor.
            if (activity == null) {
                return;
            }

            //加载超时
            if (msg.what == LOADING_TIMEOUT) {

                if (isShowMsg) {
                    AppToastUtil.showShortToast(context, context.getString(R.string.network_timeout));
                }
                closeDialog();
            }

        }
    }


}
