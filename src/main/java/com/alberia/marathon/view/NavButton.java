/*
 * Bottom navigation item pairing an icon and a title with a Class, a fragment slot and a tag taken
 * from the class name. init must run before the item is selected, since it inflates the icon and
 * title views that setSelected recolors and swaps.
 */
package com.alberia.marathon.view;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.alberia.marathon.R;

public class NavButton extends FrameLayout {

    private ImageView mIcon;
    private TextView mTitle;

    private int selectIconResId;
    private int unselectIconResId;

    /**
     * Holds whatever fragment the owner assigns through setFragment; nothing in this class creates
     * it.
     */
    private Fragment mFragment = null;
    private Class<?> mClx;

    private String mTag;
    private String itemTitle;

    public NavButton(Context context) {
        super(context);
    }

    public NavButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public NavButton(Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void init(String itemTitle, int selectIconResId, int unselectIconResId, Class<?> mClx) {

        this.selectIconResId = selectIconResId;
        this.unselectIconResId = unselectIconResId;

        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.v_index_btom_item, this, true);
        mIcon = (ImageView) inflate.findViewById(R.id.iv_item);
        mTitle = (TextView) inflate.findViewById(R.id.tv_item);
        mTitle.setText(itemTitle);
        mIcon.setImageResource(unselectIconResId);
        this.mClx = mClx;
        // mClx must be non-null, because its name becomes the tag returned by getTag.
        this.mTag = this.mClx.getName();
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public Class<?> getClx() {
        return mClx;
    }

    /**
     * Returns the class name set in init rather than the View tag, so values stored with setTag
     * are not what this returns.
     */
    @Override
    public String getTag() {
        return mTag;
    }

    public void setFragment(Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * The selected flag is passed to the framework first. Then the title color and icon come from
     * the theme color and the select icon, or from the default black color and the unselect icon.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);

        if (selected) {
            mTitle.setTextColor(getResources().getColor(R.color.main_theme_color));
            mIcon.setImageResource(selectIconResId);
        } else {
            mTitle.setTextColor(getResources().getColor(R.color.default_text_color_black));
            mIcon.setImageResource(unselectIconResId);
        }

    }
}
