/*
 * An activity that only runs the base onCreate; it sets no layout and loads nothing itself.
 */
package com.alberia.marathon.ui.history;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.alberia.marathon.ui.base.BaseAct;

public class ReportDetailAct extends BaseAct {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
