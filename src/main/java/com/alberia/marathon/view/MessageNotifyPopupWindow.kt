/*
 * Shows a full-width, wrap-height, non-focusable notification popup with a close button and a text
 * line, and fades its content in and out over one second each way. Construction installs the
 * dismiss listener and starts a 5-second auto-dismiss timer, so that timer counts from creation,
 * not from showing. Callers set the text, show the window and call showAnim themselves.
 */
package com.alberia.marathon.view

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.TextView
import com.alberia.marathon.R

class MessageNotifyPopupWindow(val mContext: Context) : PopupWindow(LayoutInflater.from(mContext).inflate(R.layout.pop_message_notify,null),WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT,false) {

    init {
        setOnDismissListener {
            dismissAnim()
        }
        initView()
    }


    private fun initView() {
        contentView.findViewById<ImageView>(R.id.closeView).setOnClickListener {
            dismiss()
        }
        // Handler() binds to the constructing thread's Looper, so the window must be created on a
        // thread that has one, such as the main thread.
        Handler().postDelayed(
            {
                dismiss()
            }, 5 * 1000
        )
    }

    fun setMessageContent(string:String){
        val textView = contentView.findViewById<TextView>(R.id.notifyContentTv)
        textView.text = string
    }

    /**
     * 显示动画
     */
    fun showAnim() {
        val animatorSet = AnimatorSet()
        val objectAnimator = ObjectAnimator.ofFloat(contentView, "alpha", 0f, 1f)
        animatorSet.play(objectAnimator)
        animatorSet.setDuration(1 * 1000).start()
    }

    /**
     * 消失动画
     */
    private fun dismissAnim() {
        val animatorSet = AnimatorSet()
        val objectAnimator = ObjectAnimator.ofFloat(contentView, "alpha", 1f, 0f)
        animatorSet.play(objectAnimator)
        animatorSet.setDuration(1 * 1000).start()
    }
}
