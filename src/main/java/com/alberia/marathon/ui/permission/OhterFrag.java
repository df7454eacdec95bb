/*
 * Shows a fixed layout for brand text that PermissionAct does not recognize. It reads no arguments
 * and does nothing beyond inflating that layout.
 */
package com.alberia.marathon.ui.permission;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseFrag;

/**
 * 其他手机或者没权限信息的手机
 */
public class OhterFrag extends BaseFrag {
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_other, null);
    }
}
