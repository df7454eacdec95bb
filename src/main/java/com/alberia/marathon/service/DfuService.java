/*
 * Subclasses the DFU library's base service so that tapping its firmware-update notification opens
 * MainAct.
 */
package com.alberia.marathon.service;

import android.app.Activity;

import com.alberia.marathon.ui.main.MainAct;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainAct.class;
    }
}
