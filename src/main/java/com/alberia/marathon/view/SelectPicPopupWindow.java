/*
 * Full-width bottom popup offering up to two option buttons and a cancel button. Taps on the
 * options are reported to the listener as 0 for the top button and 1 for the bottom one, and the
 * popup stays open until the caller dismisses it. Only cancel and a lift above the menu panel
 * dismiss it here.
 */
package com.alberia.marathon.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.alberia.marathon.R;

public class SelectPicPopupWindow extends PopupWindow {
	private Button btn_take_photo, btn_pick_photo, btn_cancel;
	private View mMenuView;

	/**
	 * May be null; the option buttons then do nothing when tapped.
	 */
	private OnItemClickInteface onItemClickInteface;

	public interface OnItemClickInteface {
		void onitemClick(int position);
	}

	public SelectPicPopupWindow(Activity context, OnItemClickInteface onItemClickInteface, String topTitle, String bottomTitle) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.v_camera_bottom,
				null);
		btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
		btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
		// 取消按钮
		btn_cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// 销毁弹出框
				dismiss();
			}
		});

		// An empty or null title hides that button entirely, so a caller can offer a single
		// option.
		if (TextUtils.isEmpty(topTitle)){
			btn_take_photo.setVisibility(View.GONE);
		}else
			btn_take_photo.setText(topTitle);

		if (TextUtils.isEmpty(bottomTitle)){
			btn_pick_photo.setVisibility(View.GONE);
		}else {
			btn_pick_photo.setText(bottomTitle);
		}

		btn_take_photo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (onItemClickInteface != null) {
					onItemClickInteface.onitemClick(0);
				}
			}
		});

		// 设置按钮监听
		btn_pick_photo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
					if (onItemClickInteface != null) {
						onItemClickInteface.onitemClick(1);
					}
			}
		});
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);

		// 设置弹出窗体的大小
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可获得焦点
		this.setFocusable(true);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				// The gesture's y is compared with pop_layout's top offset: a lift above it
				// dismisses, and a lift on or below it does nothing.
				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true for ACTION_DOWN as well is needed, since a view that declines the
				// down event receives no ACTION_UP for that gesture.
				return true;
			}
		});

	}

}
