/*
 * Lets the user edit their profile and, on save, submits it to the server. The stored user is
 * loaded into a row of item views, and each row opens an editor: an input screen, a select screen,
 * a bottom wheel dialog, a two-column picker, a date picker or an area picker. Most editors write
 * straight into the shared user entity, but waistline and body-fat values go only to shared
 * preferences. The avatar goes popup, then permission check, then camera or gallery, then system
 * crop; the cropped file's path waits in mUpLoadPicture. Saving posts the user, fetches the user
 * info again, stores it locally and finishes, opening MainAct first for a new user.
 */
package com.alberia.marathon.ui.me;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alberia.marathon.R;
import com.alberia.marathon.entity.ProvinceModel;
import com.alberia.marathon.entity.SelectEntity;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.request.HttpConstants;
import com.alberia.marathon.request.OkHttpManager;
import com.alberia.marathon.ui.base.BaseAct;
import com.alberia.marathon.ui.main.EditInputAct;
import com.alberia.marathon.ui.main.MainAct;
import com.alberia.marathon.ui.main.SelectAct;
import com.alberia.marathon.utils.CommonUtil;
import com.alberia.marathon.utils.DataUtil;
import com.alberia.marathon.utils.DateUtil;
import com.alberia.marathon.utils.ImageUtils;
import com.alberia.marathon.utils.LoadDialogUtils;
import com.alberia.marathon.utils.ParseXmlDataUtil;
import com.alberia.marathon.utils.UserUtil;
import com.alberia.marathon.view.BottomSelectDialog;
import com.alberia.marathon.view.CircleImageView;
import com.alberia.marathon.view.CommonItemView;
import com.alberia.marathon.view.PickerView;
import com.alberia.marathon.view.SelectPicPopupWindow;
import com.alberia.marathon.view.TopbarView;
import com.alberia.marathon.view.datepicker.DatePicker;
import com.alberia.marathon.view.datepicker.DoublePicker;
import com.jalroto.amsu_lib_ble2.util.AppToastUtil;
import com.jalroto.amsu_lib_ble2.util.DialogHelper;
import com.jalroto.amsu_lib_ble2.util.LogUtil;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;

import org.json.JSONObject;

public class EditUserInfoAct extends BaseAct implements View.OnClickListener {

    private final String TAG = EditUserInfoAct.class.getSimpleName();
    /**
     * REQUEST_EDIT_NICKNAME is the activity request code for the nickname input screen. The two
     * PERMISSION_ values are request codes that onRequestPermissionsResult uses to tell the camera
     * request from the gallery request.
     */
    private final int REQUEST_EDIT_NICKNAME = 100, PERMISSION_READ_AND_CAMERA = 0, PERMISSION_READ = 1;
    private CircleImageView avatarIv;
    private CommonItemView nickItem, sexItem, heightItem, weightItem, waistlineItem, bfrItem, birItem, addrItem;
    private UserInfoEntity user;
    private SelectPicPopupWindow menuWindow;
    private String uploadBirthday;
    private TextView tvNick;

    /**
     * These three activity request codes tag the gallery pick, the camera capture and the crop;
     * onActivityResult dispatches on them.
     */
    private static final int CODE_GALLERY_REQUEST = 1001;
    private static final int CODE_CAMERA_REQUEST = 1002;
    private static final int CODE_RESULT_REQUEST = 1003;
    /**
     * The camera writes its full photo under this name in the external storage root, and the
     * camera result rebuilds the same path to find it.
     */
    private static final String IMAGE_FILE_NAME = "temp_head_image.jpg";
    /**
     * Only a suffix: cropRawPhoto prefixes it with the current millisecond timestamp, so each crop
     * writes a new file.
     */
    private static final String CROP_IMAGE_FILE_NAME = "bala_crop.jpg";

    /**
     * File URI of the crop output, set in cropRawPhoto and read back when CODE_RESULT_REQUEST
     * returns.
     */
    private Uri mUriPath;
    private String mExtStorDir;
    private String mUpLoadPicture = "", province, city, area, mOldPicture = "";
    private List<ProvinceModel> provinceModels;//从assets中的XML解析得到的省份列表
    /**
     * Crop output size in pixels, passed as outputX and outputY; with the 1:1 aspect the crop is
     * 480 by 480.
     */
    private static int output_X = 480;
    private static int output_Y = 480;
    /**
     * True when the launching intent carries an "isNew" extra of any value; it hides the back
     * button and sends the user on to MainAct after a successful save.
     */
    private boolean isNew = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_edit_info);

        // initView must run first, because initData uses topbarView and loadUserInfo writes into
        // the item views that initView looks up.
        initView();
        initData();
    }

    private void initView() {
        topbarView = (TopbarView) findViewById(R.id.topbar);
        // The right title gets this activity as its listener; onClick treats R.id.right_layer as
        // the save action.
        topbarView.setRightTitle(getString(R.string.save), this);

        avatarIv = (CircleImageView) findViewById(R.id.iv_head);
        avatarIv.setOnClickListener(this);

        nickItem = (CommonItemView) findViewById(R.id.nick_layer);
        nickItem.setOnClickListener(this);

        sexItem = (CommonItemView) findViewById(R.id.sex_layer);
        sexItem.setOnClickListener(this);

        heightItem = (CommonItemView) findViewById(R.id.height_layer);
        heightItem.setOnClickListener(this);

        weightItem = (CommonItemView) findViewById(R.id.weight_layer);
        weightItem.setOnClickListener(this);

        waistlineItem = (CommonItemView) findViewById(R.id.waistline_layer);
        waistlineItem.setOnClickListener(this);

        bfrItem = (CommonItemView) findViewById(R.id.bfr_layer);
        bfrItem.setOnClickListener(this);

        birItem = (CommonItemView) findViewById(R.id.bir_layer);
        birItem.setOnClickListener(this);

        addrItem = (CommonItemView) findViewById(R.id.addr_layer);
        addrItem.setOnClickListener(this);

        tvNick = (TextView) findViewById(R.id.tv_nick);
    }

    private void initData() {
        // Root of external storage, used as the folder for both the camera photo and the crop
        // output.
        mExtStorDir = Environment.getExternalStorageDirectory().toString();
        loadDialogUtils = new LoadDialogUtils(this);
        // hasExtra checks only that the key is present, so an "isNew" extra set to false still
        // counts as new.
        isNew = getIntent().hasExtra("isNew");
        if (isNew)
            topbarView.isShowBack(false);
        loadUserInfo();
    }

    /**
     * 加载本地用户信息
     */
    private void loadUserInfo() {
        // With no stored user, an empty entity is used instead, so user is non-null for the rest
        // of the activity's methods.
        user = UserUtil.getUser();
        if (user == null) {
            user = new UserInfoEntity();
        }
        nickItem.setRightText(user.username);
        tvNick.setText(user.username);
        // uploadBirthday is the birthday string sent on save; the date picker replaces it.
        uploadBirthday = UserUtil.formatBirthday(user.birthday);
        birItem.setRightText(uploadBirthday);
        weightItem.setRightText(user.weight + getString(R.string.weight_unit));
        heightItem.setRightText(user.height + getString(R.string.height_unit));
        // Only sex code 2 shows female; every other value, including 0, shows male.
        sexItem.setRightText(getString(user.sex == 2 ? R.string.female : R.string.male));
        addrItem.setRightText(user.address);

        // A null icon becomes "" so that the later equals check in editUserInfo cannot throw.
        mOldPicture = user.icon;
        if (mOldPicture == null)
            mOldPicture = "";
        if (!TextUtils.isEmpty(mOldPicture)) {
            if (!mOldPicture.startsWith("http://"))
                mOldPicture = "http://" + mOldPicture;
            Glide.with(this).load(mOldPicture).into(avatarIv);
        }

        // Body-fat rate is read from shared preferences with 11 as the default; it is not part of
        // the user entity.
        float f = SharedPreferencesUtil.getFloatValueFromSP("key_bfr", 11f);
        bfrItem.setRightText(String.valueOf(f));
        // The waistline is clamped to the 41 to 100 range the waistline dialog offers, so a stored
        // 0 shows as 41 and 130 shows as 100.
        int waistlineValue = SharedPreferencesUtil.getIntValueFromSP("key_waistline");
        if (waistlineValue < 41)
            waistlineValue = 41;
        else if (waistlineValue > 100)
            waistlineValue = 100;
        waistlineItem.setRightText(waistlineValue + getString(R.string.height_unit));
    }

    /**
     * 转到输入界面
     *
     * @param code
     */
    private void gotoIunputAct(int code, String title, String value) {
        // EditInputAct gets the title and current value; the result comes back under the same
        // request code with the text in the "input" extra.
        Intent intent = new Intent(this, EditInputAct.class);
        intent.putExtra("title", title);
        intent.putExtra("value", value);
        startActivityForResult(intent, code);
    }

    /**
     * 转到选择界面
     *
     * @param value
     */
    private void gotoSelectAct(int code, String title, String value) {
        // The request code doubles as the "type" extra so SelectAct knows which list to show, and
        // the choice returns as a parcelable "entity" extra.
        Intent intent = new Intent(this, SelectAct.class);
        intent.putExtra("title", title);
        intent.putExtra("select", value);
        intent.putExtra("type", code);
        startActivityForResult(intent, code);
    }

    @Override
    public void onClick(View v) {
        // Every row and the avatar share this one listener, and the view id picks the editor.
        switch (v.getId()) {
            case R.id.right_layer:
                // Saving starts the two-request chain in editUserInfo, and the keyboard is then
                // hidden.
                editUserInfo();
                CommonUtil.hideSoftKeyboard(this);
                break;
            case R.id.nick_layer:
                gotoIunputAct(REQUEST_EDIT_NICKNAME, getString(R.string.user_nick_label), user.username);
                break;
            case R.id.sex_layer:
                gotoSelectAct(SelectAct.TYPE_SEX, getString(R.string.user_sex_label), String.valueOf(user.sex));
                break;
            case R.id.waistline_layer://选择腰围
                chooseWaistlineDialog();
                break;
            case R.id.bfr_layer://点击体脂率
                chooseBfrDialog();
                break;
            case R.id.bir_layer://点击生日
                showBirDialog();
                break;
            case R.id.height_layer://选择身高
                chooseHeightDialog();
                break;
            case R.id.weight_layer://选择体重
                chooseWeightDialog();
                break;
            case R.id.addr_layer: //地址
                chooseAreaDialog();
                break;
            case R.id.iv_head:
                CommonUtil.hideSoftKeyboard(this);
                // The popup passes 0 for the camera choice and 1 for the gallery choice; each goes
                // through its own permission check first. The popup is dismissed after any click,
                // even for ids that match no case.
                menuWindow = new SelectPicPopupWindow(this, new SelectPicPopupWindow.OnItemClickInteface() {
                    @Override
                    public void onitemClick(int id) {
                        switch (id) {
                            case 0:
                                checkStoragePermission();
                                break;
                            case 1:
                                checkReadPermission();
                                break;
                        }
                        menuWindow.dismiss();
                    }
                }, getString(R.string.user_photo_label), getString(R.string.user_pick_label));
                // Anchored to the root layout at the bottom centre, so the popup slides over the
                // whole screen.
                menuWindow.showAtLocation((View) findViewById(R.id.main_layer), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
        }
    }

    /**
     * 选择腰围
     */
    private void chooseWaistlineDialog() {
        String title = getString(R.string.user_waistline_hint) + "/" + getString(R.string.height_unit_cn);
        ArrayList<String> selects = new ArrayList<String>();
        int select = 0;
        int s = 0;
        // The stored waistline is clamped to the list range so it always matches one entry.
        int selectedValue = SharedPreferencesUtil.getIntValueFromSP("key_waistline");
        if (selectedValue < 41)
            selectedValue = 41;
        else if (selectedValue > 100)
            selectedValue = 100;
        // Builds the 60 labels "41" to "100", one per centimetre. select ends as value minus 41;
        // for example, 75 gives index 34.
        for (int i = 41; i <= 100; i++) {
            s++;
            if (selectedValue == i) {
                select = s - 1;
            }
            selects.add(i + "");
        }
        showSelectDialog(title, select, selects, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String selectValue) {
                waistlineItem.setRightText(selectValue + getString(R.string.height_unit));
                // Waistline is saved only to shared preferences and never set on user, so the save
                // request does not include it.
                SharedPreferencesUtil.putIntValueFromSP("key_waistline", Integer.parseInt(selectValue));
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * 选择体脂率
     */
    private void chooseBfrDialog() {
        //选择身体的偏胖程度
        //获取全部的数据
        final List<String> firstData = new ArrayList<>();
        final List<String> secondData = new ArrayList<>();

        // Clamped to 11.0 to 40.9, the range the two columns can express: whole part 11 to 40 and
        // one decimal digit.
        float value = SharedPreferencesUtil.getFloatValueFromSP("key_bfr", 11f);
        if (value < 11.0f)
            value = 11.0f;
        else if (value > 40.9f)
            value = 40.9f;

        // Counts the whole numbers from 11 that lie 1.0 or more below the value. The result is
        // the index of its integer part in firstData. Example: 25.3 exceeds each of 11..24 by 1.0
        // or more, so frindex is 14 and firstData[14] is "25"; 25.0 gives the same.
        int frindex = 0, i = 11;
        for (; i < 41; i++) {
            firstData.add("" + i);
            float vv = value - i;
            if (vv >= 1.0f)
                frindex++;
        }

        // The decimal digit comes from the float's string form; for example, 25.3 prints as
        // "25.3", so the index is 3, the position of digit 3 in secondData.
        String f = value + "";
        int s1index = Integer.parseInt(f.substring(f.indexOf(".") + 1));
        // The second column is the single digits 0 to 9, so its index equals the digit.
        for (i = 0; i <= 9; i++) {
            secondData.add("" + i);
        }

        DoublePicker picker = new DoublePicker(EditUserInfoAct.this, firstData, secondData);
        picker.setFirstLabel("", ".");
        picker.setSelectedIndex(frindex, s1index);
        picker.show();

        picker.setOnPickListener(new DoublePicker.OnPickListener() {
            @Override
            public void onPicked(int selectedFirstIndex, int selectedSecondIndex) {
                // Rebuilds the text from both columns; for example, indexes 14 and 3 give "25.3".
                // It is parsed back and kept only in shared preferences.
                String bfrValue = firstData.get(selectedFirstIndex) + "." + secondData.get(selectedSecondIndex);
                SharedPreferencesUtil.putFloatValueFromSP("key_bfr", Float.parseFloat(bfrValue));
                bfrItem.setRightText(bfrValue);
            }
        });
        Log.w("SelectedIndex", frindex + ":::" + s1index);
    }

    /**
     * 选择生日
     */
    private void showBirDialog() {
        // The picker opens on 1990-01-01 within 1900-01-01 to 2010-01-01, whatever birthday is
        // stored.
        DatePicker picker = new DatePicker(EditUserInfoAct.this);
        picker.setTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setLabelTextColor(getResources().getColor(R.color.main_theme_color));
        picker.setCancelTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setSubmitTextColor(getResources().getColor(R.color.default_text_color_black));
        picker.setCanceledOnTouchOutside(true);
        picker.setUseWeight(true);
        picker.setTopPadding(CommonUtil.dip2px(this, 10));
        picker.setRangeEnd(2010, 1, 1);
        picker.setRangeStart(1900, 1, 1);
        picker.setSelectedItem(1990, 1, 1);
        picker.setResetWhileWheel(false);
        picker.setOnDatePickListener(new DatePicker.OnYearMonthDayPickListener() {
            @Override
            public void onDatePicked(String selectY, String selectM, String selectD) {
                // The three wheel strings are joined as "Y-M-D". They set both the string uploaded
                // on save and user.birthday, through DateUtil.strToTime.
                uploadBirthday = selectY + "-" + selectM + "-" + selectD;
                user.birthday = DateUtil.strToTime(uploadBirthday);
                birItem.setRightText(uploadBirthday);
            }
        });
        picker.setOnWheelListener(new DatePicker.OnWheelListener() {
            @Override
            public void onYearWheeled(int index, String s) {
                // While a wheel moves, the title joins that wheel's new value with the other two
                // wheels' current selection, so it shows the date that would be picked.
                picker.setTitleText(s + "-" + picker.getSelectedMonth() + "-" + picker.getSelectedDay());
            }

            @Override
            public void onMonthWheeled(int index, String s) {
                picker.setTitleText(picker.getSelectedYear() + "-" + s + "-" + picker.getSelectedDay());
            }

            @Override
            public void onDayWheeled(int index, String s) {
                picker.setTitleText(picker.getSelectedYear() + "-" + picker.getSelectedMonth() + "-" + s);
            }
        });
        picker.show();
    }

    /**
     * 选择体重
     */
    private void chooseWeightDialog() {
        String title = getString(R.string.user_weight_hint) + "/" + getString(R.string.weight_unit_cn);
        ArrayList<String> selects = new ArrayList<String>();
        int select = 0;
        int s = 0;
        // An unset weight of 0 preselects 55.
        float selectedValue = user.weight;
        if (selectedValue == 0)
            selectedValue = 55;
        // Builds 341 labels from "30.0" to "200.0" in half steps. Halves are exact in float, so a
        // stored 55.5 matches its entry, but a value like 55.3 matches none and leaves the
        // selection at index 0.
        for (float i = 30; i <= 200; i = (float) (i + 0.5)) {
            s++;
            if (selectedValue == i) {
                select = s - 1;
            }
            selects.add(i + "");
        }
        showSelectDialog(title, select, selects, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String selectValue) {
                try {
                    // Any parse failure is caught and printed, which leaves both user.weight and
                    // the row unchanged.
                    user.weight = Float.parseFloat(selectValue);
                    weightItem.setRightText(selectValue + getString(R.string.weight_unit));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * 底部选择对话框
     *
     * @param title
     * @param selectedValue
     * @param selects
     * @param listener
     */
    private void showSelectDialog(String title, int selectedValue, ArrayList<String> selects, BottomSelectDialog.IBottomDialogInteface listener) {
        // Shows the wheel list with the given index preselected, then widens the window to the
        // screen width and docks it at the bottom after show().
        BottomSelectDialog dialog = new BottomSelectDialog(this, R.style.BottomDialog);
        dialog.initData(title, selects, selectedValue, listener);
        dialog.show();
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.width = CommonUtil.getScreenWidth(this);
        dialog.getWindow().setAttributes(lp);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
    }

    /**
     * 选择身高
     */
    private void chooseHeightDialog() {
        String title = getString(R.string.user_height_hint) + "/" + getString(R.string.height_unit_cn);
        ArrayList<String> selects = new ArrayList<String>();
        int select = 0;
        int s = 0;
        // The cast drops any fraction, so 175.6 preselects 175, and an unset 0 preselects 160.
        int selectedValue = (int) user.height;
        if (selectedValue == 0)
            selectedValue = 160;
        // Builds 131 whole-centimetre labels from 90 to 220; a height outside that range matches
        // none and leaves index 0, which is 90.
        for (int i = 90; i <= 220; i++) {
            s++;
            if (selectedValue == i) {
                select = s - 1;
            }
            selects.add(i + "");
        }
        showSelectDialog(title, select, selects, new BottomSelectDialog.IBottomDialogInteface() {
            @Override
            public void confirmClick(String selectValue) {
                user.height = Integer.parseInt(selectValue);
                heightItem.setRightText(selectValue + getString(R.string.height_unit));
            }

            @Override
            public void cancelClick() {

            }
        });
    }

    /**
     * 从相册选择头像
     */
    private void choseHeadImageFromGallery() {
        // Asks a gallery app for one image; its content URI comes back under CODE_GALLERY_REQUEST
        // and is cropped.
        Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
        openAlbumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(openAlbumIntent, CODE_GALLERY_REQUEST);
    }

    /**
     * 调用相机获取头像
     */
    private void choseHeadImageFromCameraCapture() {
        String photoDir = this.mExtStorDir;
        // Without external storage the method returns without opening anything.
        if (ImageUtils.hasSdcard()) {
            File dd = new File(photoDir);
            if (!dd.exists()) {
                dd.mkdirs();
            }

            File file = new File(photoDir, IMAGE_FILE_NAME);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            Uri fileUri = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                fileUri = FileProvider.getUriForFile(EditUserInfoAct.this, "com.alberia.marathon.qtp", file);
            } else {
                cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                fileUri = Uri.fromFile(file);
            }

            // The camera saves the full-size photo to this URI rather than returning it in the
            // result intent, which is why the camera result reads the file instead of data.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            startActivityForResult(cameraIntent, CODE_CAMERA_REQUEST);
        }
    }

    /**
     * Turns a file path into a MediaStore content URI for the crop app. If MediaStore already has
     * a row whose DATA column equals the path, the URI is built from that row's _ID. If not, a new
     * row is inserted when the file exists. It returns null when there is neither a row nor a
     * file.
     */
    public Uri getImageContentUri(File file) {
        String filePath = file.getAbsolutePath();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
                new String[]{filePath}, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            Uri baseUri = Uri.parse("content://media/external/images/media");
            return Uri.withAppendedPath(baseUri, "" + id);
        } else {
            if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, filePath);
                return getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } else {
                return null;
            }
        }
    }

    /**
     * 检查存储卡权限
     */
    private void checkStoragePermission() {
        // If either check reports denied, a request is made and the camera opens only after the
        // result; otherwise the camera opens at once.
        int storagePermission = ActivityCompat.checkSelfPermission(EditUserInfoAct.this, "android.permission.WRITE_EXTERNAL_STORAGE");
        int cameraPermission = ActivityCompat.checkSelfPermission(EditUserInfoAct.this, "android.permission.CAMERA");
        // The request's result arrives in onRequestPermissionsResult under
        // PERMISSION_READ_AND_CAMERA.
        if (storagePermission == PackageManager.PERMISSION_DENIED || cameraPermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"}, PERMISSION_READ_AND_CAMERA);
        } else {
            choseHeadImageFromCameraCapture();
        }
    }

    /**
     * 检查读内存权限
     */
    private void checkReadPermission() {
        // The gallery path opens at once if WRITE_EXTERNAL_STORAGE is granted; otherwise it waits
        // for the PERMISSION_READ result.
        int storagePermission = ActivityCompat.checkSelfPermission(EditUserInfoAct.this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (storagePermission == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_READ);
        } else {
            choseHeadImageFromGallery();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @Nullable String[] permissions, @Nullable int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_READ_AND_CAMERA:
                // Any denied entry shows an error toast and stops; only when the loop finds no
                // denial does the camera open.
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        Toast.makeText(this, getString(R.string.a_error), Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                choseHeadImageFromCameraCapture();
                break;
            case PERMISSION_READ:
                // An empty or denied result opens nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    choseHeadImageFromGallery();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 裁剪用户头像
     */
    public void cropRawPhoto(Uri uri) {
        // Sends the image to the system crop action for a square crop, with the result written to
        // a file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", output_X);
        intent.putExtra("outputY", output_Y);
        // The later "return-data" false replaces this true in the extras, so the crop app writes
        // to EXTRA_OUTPUT and does not return a bitmap.
        intent.putExtra("return-data", true);
        // The name is a millisecond timestamp followed by "bala_crop.jpg", so a repeat crop never
        // overwrites a file an earlier one wrote.
        String imageName = System.currentTimeMillis() + CROP_IMAGE_FILE_NAME;
        // mUriPath must be set before the crop starts, because onActivityResult reads it when
        // CODE_RESULT_REQUEST returns.
        mUriPath = Uri.parse("file://" + new File(mExtStorDir, imageName).getAbsolutePath());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mUriPath);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        startActivityForResult(intent, CODE_RESULT_REQUEST);
    }

    /**
     * 设置头像
     */
    private void setImageToHeadView(Intent intent, Bitmap bitmap) {
        // The avatar is replaced only when the crop returned a result intent; the bitmap itself is
        // decoded from the crop file.
        if (intent != null) {
            try {
                avatarIv.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 修改用户信息
     */
    private void editUserInfo() {
        // An empty icon argument means no new avatar: none was cropped, or the cropped path equals
        // the current icon.
        if (!TextUtils.isEmpty(mUpLoadPicture)) {//有新的头像上传
            if (mOldPicture.equals(mUpLoadPicture)) {//相同头像不能重复上传
                doRequestNewOrEdit("");
            } else {
                doRequestNewOrEdit(mUpLoadPicture);
            }
        } else {
            doRequestNewOrEdit("");
        }
    }

    /**
     * 提交注册或修改用户信息
     */
    private void doRequestNewOrEdit(String icon) {
        // A blank nickname blocks the save with a hint toast before any loading dialog or request.
        if (TextUtils.isEmpty(user.username)) {
            AppToastUtil.showShortToast(this, getString(R.string.user_nick_hint));
            return;
        }
        loadDialogUtils.startLoading("");
        // The edited user, the birthday string and the icon path are handed to postUserInfo; the
        // loading dialog stays open until the whole chain ends.
        OkHttpManager.getInstance().postUserInfo(HttpConstants.USER_EDIT_URL, user, uploadBirthday, icon, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.network_error));
            }

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    LogUtil.d(TAG, response);
                    JSONObject object = new JSONObject(response);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    // On success the dialog is left open and control moves to doReuqestIno; every
                    // other outcome closes it here and shows the server's errDesc or a network
                    // error.
                    if (ret == HttpConstants.serverRequestOK) {//1.成功
                        doReuqestIno();
                    } else {
                        loadDialogUtils.closeDialog();
                        AppToastUtil.showShortToast(EditUserInfoAct.this, errDesc);
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                    AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.network_error));
                }
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void doReuqestIno() {
        // Sends an empty parameter map; this request carries no fields of its own.
        HashMap<String, Object> params = new HashMap<String, Object>();
        OkHttpManager.getInstance().postByAsyn(HttpConstants.GET_INFO_URL, params, new OkHttpManager.OkHttpCallback() {
            @Override
            public void onFailure(IOException e) {
                loadDialogUtils.closeDialog();
                LogUtil.i(TAG, "onError:" + e);
                AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.network_error));
            }

            @Override
            public void onSuccess(Call call, String response) {
                try {
                    // The dialog is closed first, so it is gone on both the success and the error
                    // branches that follow.
                    loadDialogUtils.closeDialog();
                    LogUtil.d(TAG, response);
                    JSONObject object = new JSONObject(response);
                    int ret = object.optInt("ret");
                    String errDesc = object.optString("errDesc");
                    if (ret == HttpConstants.serverRequestOK) {//1.成功
                        // On success this endpoint returns the user object as a JSON string inside
                        // "errDesc"; Gson maps it to UserInfoEntity, and it replaces the stored
                        // user.
                        UserInfoEntity entity = new Gson().fromJson(errDesc, new TypeToken<UserInfoEntity>() {
                        }.getType());
                        UserUtil.saveUser(entity);
                        // A new user is sent on to MainAct; either way this screen finishes.
                        if (isNew) {
                            Intent intent = new Intent(EditUserInfoAct.this, MainAct.class);
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        AppToastUtil.showShortToast(EditUserInfoAct.this, errDesc);
                    }
                } catch (Exception e) {
                    loadDialogUtils.closeDialog();
                    e.printStackTrace();
                    AppToastUtil.showShortToast(EditUserInfoAct.this, getString(R.string.network_error));
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped before the switch, so no field changes; super is not
        // called for them.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        switch (requestCode) {
            case REQUEST_EDIT_NICKNAME:
                if (data != null) {
                    String nick = data.getStringExtra("input");
                    user.username = nick;
                    nickItem.setRightText(nick);
                    tvNick.setText(nick);
                }
                break;
            // TYPE_SEX is the request code gotoSelectAct uses for sex; it is also passed to
            // SelectAct as "type".
            case SelectAct.TYPE_SEX:
                if (data != null && data.hasExtra("entity")) {
                    SelectEntity entity = data.getParcelableExtra("entity");
                    if (entity != null) {
                        // The selected entry's value becomes the numeric sex code, and its name
                        // becomes the row text.
                        user.sex = DataUtil.parseIntValue(entity.value);
                        sexItem.setRightText(entity.name);
                    }
                }
                break;
            case CODE_GALLERY_REQUEST:
                if (data != null) {
                    cropRawPhoto(data.getData());
                }
                break;
            case CODE_CAMERA_REQUEST:
                // The path is rebuilt from the storage root and IMAGE_FILE_NAME exactly as
                // choseHeadImageFromCameraCapture built it, then turned into a content URI for
                // cropping.
                if (ImageUtils.hasSdcard()) {
                    File tempFile = new File(Environment.getExternalStorageDirectory(), IMAGE_FILE_NAME);
                    // 裁剪拍的照片
                    Uri uri = getImageContentUri(tempFile);
                    cropRawPhoto(uri);
                } else {
                    Toast.makeText(getApplication(), getString(R.string.user_nocard_tips), Toast.LENGTH_LONG).show();
                }
                break;
            case CODE_RESULT_REQUEST:
                try {
                    // mUpLoadPicture is set before the file is opened, so it keeps the new path
                    // even when decoding fails and the avatar view stays unchanged.
                    mUpLoadPicture = ImageUtils.getPathFromUri(this, mUriPath);
                    // The bitmap is decoded from the crop output file through mUriPath, not from
                    // the result intent, because the crop ran with return-data false.
                    Bitmap bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(mUriPath));
                    setImageToHeadView(data, bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void chooseAreaDialog() {
        province = "";
        city = "";
        // The province list is parsed from assets again each time the dialog opens, and province
        // and city are reset first.
        provinceModels = ParseXmlDataUtil.parseXmlDataFromAssets(this);
        View dialog_layer = LayoutInflater.from(this).inflate(R.layout.dialog_pick_area, null);
        View customView = dialog_layer.findViewById(R.id.customDialog);
        View cancel = dialog_layer.findViewById(R.id.bt_pick_cancel);
        View ok = dialog_layer.findViewById(R.id.bt_pick_ok);
        final PickerView picker_provice = (PickerView) dialog_layer.findViewById(R.id.picker_provice);
        final PickerView picker_city = (PickerView) dialog_layer.findViewById(R.id.picker_city);

        final List<String> provinceNames = new ArrayList<String>();
        if (provinceModels != null) {
            for (ProvinceModel model : provinceModels) {
                provinceNames.add(model.getName());
            }
        }
        picker_provice.setData(provinceNames);
        // The default province is the middle entry; for example, 34 provinces give index 17.
        province = provinceNames.get(provinceNames.size() / 2);
        picker_provice.setOnSelectListener(new PickerView.onSelectListener() {
            @Override
            public void onSelect(int index) {
                // The province is looked up by name, and the first model with that name supplies
                // the city list; with no match, index 0 is used.
                province = provinceNames.get(index);
                int provinceIndex = 0;
                int len = provinceModels.size();
                for (int i = 0; i < len; i++) {
                    if (provinceModels.get(i).getName().equals(province)) {
                        provinceIndex = i;
                        break;
                    }
                }
                final List<String> cities = provinceModels.get(provinceIndex).getCityList();
                if (cities.size() > 0) {
                    picker_city.setData(cities);
                    // Switching province resets the city to the city picker's current entry and
                    // rebinds the city listener to the new list, so a later city index reads the
                    // right province's cities.
                    city = picker_city.getCurrentSelected();
                    area = province + city;
                    picker_city.setOnSelectListener(new PickerView.onSelectListener() {
                        @Override
                        public void onSelect(int index) {
                            // The index check keeps a stale index from a longer earlier list from
                            // reading past the end of this one.
                            if (index < cities.size()) {
                                city = cities.get(index);
                                area = province + city;
                            }
                        }
                    });
                }
            }
        });

        // The initial cities come from the same middle province chosen as the default above, and
        // the default city is likewise the middle city.
        final List<String> cities = provinceModels.get(provinceModels.size() / 2).getCityList();
        if (cities.size() > 0) {
            picker_city.setData(cities);
            picker_city.setOnSelectListener(new PickerView.onSelectListener() {
                @Override
                public void onSelect(int index) {
                    if (index < cities.size()) {
                        city = cities.get(index);
                        area = province + city;
                    }
                }
            });
        }
        if (cities.size() > 0) {
            city = cities.get(cities.size() / 2);
        }
        final MaterialDialog dialog = DialogHelper.showCustomViewDialog(this, customView);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The address is the province and city joined with no separator; for example, "A"
                // and "B" give "AB". It is set on user and sent with the next save.
                area = province;
                if (!TextUtils.isEmpty(city)) {
                    area += city;
                }
                user.address = area;
                addrItem.setRightText(area);
            }
        });
    }
}
