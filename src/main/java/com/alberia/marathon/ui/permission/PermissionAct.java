/*
 * Shows permission instructions for a phone brand, starting from the brand MobileInfoUtils reports
 * and letting the user pick another from a list. changePhone maps the brand text to a display
 * label, writes it to phoneTypeTv, and hands that label to a new fragment as the brand argument.
 * PermissionFrag's string comparisons must therefore use the same labels. Each change hides every
 * fragment added so far and shows the new one in contentFl.
 */
package com.alberia.marathon.ui.permission;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.MobileInfoUtils;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionAct extends BaseAct {


    private TextView phoneTypeTv;

    /**
     * Every fragment added so far, kept so the next change can hide them all. Entries are never
     * removed.
     */
    private List<Fragment> fragmentList = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_permission);
        // Must be found before changePhone runs, because that method both writes the label and
        // reads it back.
        phoneTypeTv = (TextView) findViewById(R.id.phoneTypeTv);

        String mobileType = MobileInfoUtils.getMobileType();
        changePhone(mobileType);
        findViewById(R.id.changeDeviceIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhoneDeviceChangeDialog();

            }
        });
    }

    private void changePhone(String deviceType) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();


        // Text that CommonUtil.isChinese accepts is compared as is. Other text is lower-cased so
        // that mixed-case brand text matches the lower-case names below.
        if(!CommonUtil.isChinese(deviceType)){
            deviceType = deviceType.toLowerCase();//转小写
        }
        // Default fragment for every recognized brand. Only the final else swaps in OhterFrag.
        Fragment fragment = new PermissionFrag();

        //按手机品牌设置显示名称
        if (deviceType.equals("huawei") || deviceType.equals("华为")) {
            //华为手机
            phoneTypeTv.setText("华为");

        } else if (deviceType.equals("xiaomi") || deviceType.equals("小米")) {
            //小米手机
            phoneTypeTv.setText("小米");
        } else if (deviceType.equals("oppo") || deviceType.equals("color")) {
            //oppo手机
            phoneTypeTv.setText("oppo");
        } else if (deviceType.equals("vivo") || deviceType.equals("funtouch")) {
            //vivo
            phoneTypeTv.setText("vivo");
        } else if (deviceType.equals("samsung") || deviceType.equals("三星")) {
            //三星手机
            phoneTypeTv.setText("三星");
        } else if (deviceType.equals("meizu") || deviceType.equals("魅族")) {
            //魅族手机
            phoneTypeTv.setText("魅族");
        } else if (deviceType.equals("hammer") || deviceType.equals("smartisan") || deviceType.equals("锤子")) {
            //锤子手机
            phoneTypeTv.setText("锤子");
        } else if (deviceType.equals("letv") || deviceType.equals("乐视")) {
            //乐视手机
            phoneTypeTv.setText("乐视");
        } else {
            //其他
            fragment = new OhterFrag();
            phoneTypeTv.setText("其他");
        }


        Bundle bundle = new Bundle();
        // The label read back from phoneTypeTv becomes the brand argument, so the fragment
        // receives exactly the text on screen.
        bundle.putString("brand", phoneTypeTv.getText().toString());
        fragment.setArguments(bundle);

        hideFragment(transaction);
        // The fragment was just created, so isAdded is false and it is always added. Earlier
        // fragments stay in the container, hidden.
        if (!fragment.isAdded()) {    // 先判断是否被add过
            fragmentList.add(fragment);
            transaction.add(R.id.contentFl, fragment);
        }
        transaction.show(fragment).commit(); // 隐藏当前的fragment，显示下一个

    }

    private void hideFragment(FragmentTransaction transaction) {
        for (Fragment hFragment : fragmentList) {
            transaction.hide(hFragment);
        }
    }


    private void showPhoneDeviceChangeDialog() {
        List<String> phoneList = Arrays.asList(getResources().getStringArray(R.array.select_phone));
        DialogHelper.showListDialog(this, getString(R.string.permission_select_phone),
                phoneList, new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // The chosen list entry goes through the same mapping as the detected
                        // brand.
                        changePhone(text.toString());
                    }
                });
    }
}
