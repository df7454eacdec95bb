/*
 * Fills a permission guide for one brand label and offers two shortcut buttons into system
 * settings. The label comes from the brand argument set by PermissionAct. onCreateView finds the
 * views, and onActivityCreated reads the label before initData uses both. The shortcut buttons are
 * made visible only when the label matches the device's own brand. The second button builds a
 * brand-specific intent in go.
 */
package com.alberia.marathon.ui.permission;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseFrag;
import com.alberia.marathon.utils.MobileInfoUtils;

/**
 * 各品牌手机的权限信息
 */
public class PermissionFrag extends BaseFrag {

    private TextView permissionContentTv1;
    private TextView permissionContentTv2;
    private TextView pContentTitleTv;

    /**
     * Display label taken from the arguments; it stays null when no arguments were given.
     */
    private String brand;
    private TextView permissionCB1;
    private TextView permissionCB2;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_permission, null);
        permissionContentTv1 = (TextView) view.findViewById(R.id.permissionContentTv1);
        permissionContentTv2 = (TextView) view.findViewById(R.id.permissionContentTv2);
        pContentTitleTv = (TextView) view.findViewById(R.id.pContentTitleTv);
        permissionCB1 = (TextView) view.findViewById(R.id.permissionCB1);
        permissionCB2 = (TextView) view.findViewById(R.id.permissionCB2);
        return view;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read before initData, which compares against it, and after onCreateView has found the
        // views initData fills.
        Bundle arguments = getArguments();
        if (arguments != null) {
            brand = arguments.getString("brand");
        }
        initData();
    }

    private void initData() {
        permissionCB1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to MobileInfoUtils.jumpStartInterface with the fragment's context.
                MobileInfoUtils.jumpStartInterface(getContext());
            }
        });
        permissionCB2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(brand);
            }
        });


        // The actual device brand is lower-cased and compared with the lower-case name for the
        // label. Picking another brand's guide therefore shows its text without the shortcut
        // buttons.
        String deviceBrand = MobileInfoUtils.getMobileType();
        // TextUtils.equals accepts a null label, which matches no branch. A label that matches no
        // branch keeps the layout's own text and button visibility.
        if (TextUtils.equals(brand, "华为")) {
            permissionContentTv1.setText(getString(R.string.permission_content_2));
            permissionContentTv2.setText(getString(R.string.permission_content_4));
            if (deviceBrand != null && deviceBrand.toLowerCase().equals("huawei")) {
                permissionCB1.setVisibility(View.VISIBLE);
                permissionCB2.setVisibility(View.VISIBLE);
            }
        } else if (TextUtils.equals(brand, "小米")) {
            permissionContentTv1.setText(getString(R.string.permission_content_6));
            permissionContentTv2.setText(getString(R.string.permission_content_7));
            if (deviceBrand != null && deviceBrand.toLowerCase().equals("xiaomi")) {
                permissionCB1.setVisibility(View.VISIBLE);
                permissionCB2.setVisibility(View.VISIBLE);
            }
        } else if (TextUtils.equals(brand, "oppo")) {
            permissionContentTv1.setText(getString(R.string.permission_select_oppo_1));
            permissionContentTv2.setText(getString(R.string.permission_select_oppo_2));

            if (deviceBrand != null && deviceBrand.toLowerCase().equals("oppo")) {
                permissionCB1.setVisibility(View.VISIBLE);
                permissionCB2.setVisibility(View.VISIBLE);
            }

        } else if (TextUtils.equals(brand, "三星")) {
            // From here on, branches set only texts and leave the buttons as the layout has them.
            permissionContentTv1.setText(getString(R.string.permission_select_samsung_1));
            permissionContentTv2.setText(getString(R.string.permission_select_samsung_2));

        } else if (TextUtils.equals(brand, "魅族")) {
            permissionContentTv1.setText(getString(R.string.permission_select_mx_1));
            // This label has a single text, so the content title is hidden.
            pContentTitleTv.setVisibility(View.GONE);
        } else if (TextUtils.equals(brand, "锤子")) {
            permissionContentTv1.setText(getString(R.string.permission_select_hammer_1));
            permissionContentTv2.setText(getString(R.string.permission_select_hammer_2));
        } else if (TextUtils.equals(brand, "乐视")) {
            permissionContentTv1.setText(getString(R.string.permission_select_letv_1));
            pContentTitleTv.setVisibility(View.GONE);
        }

    }


    private void go(String brand) {
        Intent intent = new Intent();
        // The branch that replaces intent with an action-based Intent drops this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (brand.equals("华为")) {
            ComponentName componentName = new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
            intent.setComponent(componentName);
        } else if (brand.equals("小米")) {
            intent = new Intent("miui.intent.action.HIDDEN_APPS_CONFIG_ACTIVITY");
            intent.putExtra("package_name", "com.alberia.marathon");
            intent.putExtra("package_label", getString(R.string.app_name));
        } else if (brand.equals("vivo")) {
            // unflattenFromString expands the leading dot after the slash with the package name.
            ComponentName componentName = ComponentName.unflattenFromString("com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity");
            intent.setComponent(componentName);
        } else if (brand.equals("oppo")) {
            ComponentName componentName = ComponentName.unflattenFromString("com.coloros.oppoguardelf/com.coloros.powermanager.fuelgaue.PowerUsageModelActivity");
            intent.setComponent(componentName);
        }

        // For a label with no branch, the intent has no component or action. Any exception from
        // startActivity, including when no activity matches, is caught and only printed.
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
