/*
 * Stand-in for RxGalleryFinal's picker screen (not served here): lists the device's images from
 * the media store (newest first, by file name), lets the user tick up to maxSize of them (those
 * ticked before opening it are ticked), tells RxGalleryListener's listener of each tick, and on
 * confirm hands the ticked images to the pending subscriber and closes. Back closes it with no
 * result. The views are built in code.
 */
package cn.finalteam.rxgalleryfinal.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.finalteam.rxgalleryfinal.bean.MediaBean;
import cn.finalteam.rxgalleryfinal.rxbus.RxBusResultDisposable;
import cn.finalteam.rxgalleryfinal.rxbus.event.ImageMultipleResultEvent;
import cn.finalteam.rxgalleryfinal.ui.base.IMultiImageCheckedListener;
import cn.finalteam.rxgalleryfinal.utils.ModelUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike RxGalleryFinal's own picker, which draws a grid of thumbnails through the image loader
 * chosen on the builder, this stub shows one text row per image holding its file name and a check
 * box, so no image is ever decoded or shown while ticking.
 */
public class GalleryPickActivity extends Activity {

    private static final String TAG = "GalleryPickActivity";
    private static final int REQUEST_READ_STORAGE = 1;

    // The request of the last openGallery: the picker runs in the caller's process.
    private static int pendingMaxSize;
    private static List<MediaBean> pendingSelected;
    private static RxBusResultDisposable<ImageMultipleResultEvent> pendingSubscriber;

    private int maxSize;
    private RxBusResultDisposable<ImageMultipleResultEvent> subscriber;
    private final List<MediaBean> images = new ArrayList<>();
    /** Ticked images by path, in the order they were ticked. */
    private final Map<String, MediaBean> ticked = new LinkedHashMap<>();
    private final ImageListAdapter adapter = new ImageListAdapter();
    private Button confirm;
    private TextView empty;

    public static void open(Context context, int maxSize, List<MediaBean> selected,
                            RxBusResultDisposable<ImageMultipleResultEvent> subscriber) {
        pendingMaxSize = maxSize;
        pendingSelected = selected == null ? new ArrayList<MediaBean>() : new ArrayList<>(selected);
        pendingSubscriber = subscriber;
        Intent intent = new Intent(context, GalleryPickActivity.class);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        maxSize = pendingMaxSize;
        subscriber = pendingSubscriber;
        if (pendingSelected != null) {
            for (MediaBean bean : pendingSelected) {
                if (bean != null && bean.getOriginalPath() != null) {
                    ticked.put(bean.getOriginalPath(), bean);
                }
            }
        }
        setContentView(buildViews());
        if (Build.VERSION.SDK_INT >= 23
                && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        } else {
            loadImages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_READ_STORAGE) {
            loadImages();
        }
    }

    private View buildViews() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        empty = new TextView(this);
        empty.setText("没有图片");
        empty.setGravity(Gravity.CENTER);
        empty.setVisibility(View.GONE);
        confirm = new Button(this);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(empty, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(confirm, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        updateConfirm();
        return root;
    }

    /** The media store's images, newest first; ticked images it does not list come first. */
    private void loadImages() {
        images.clear();
        String[] columns = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                if (path != null) {
                    MediaBean bean = ticked.get(path);
                    images.add(bean != null ? bean : new MediaBean(path));
                }
            }
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to read the images", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        int index = 0;
        for (MediaBean bean : ticked.values()) {
            if (!images.contains(bean)) {
                images.add(index++, bean);
            }
        }
        if (ModelUtils.isDebugModel()) {
            Log.d(TAG, images.size() + " images, " + ticked.size() + " ticked");
        }
        empty.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    private void toggle(MediaBean bean) {
        IMultiImageCheckedListener listener = RxGalleryListener.getInstance().getMultiImageCheckedListener();
        String path = bean.getOriginalPath();
        if (ticked.containsKey(path)) {
            ticked.remove(path);
            if (listener != null) {
                listener.selectedImg(bean, false);
            }
        } else if (ticked.size() >= maxSize) {
            if (listener != null) {
                listener.selectedImgMax(bean, true, maxSize);
            }
            return;
        } else {
            ticked.put(path, bean);
            if (listener != null) {
                listener.selectedImg(bean, true);
            }
        }
        adapter.notifyDataSetChanged();
        updateConfirm();
    }

    private void updateConfirm() {
        confirm.setText("确定 (" + ticked.size() + "/" + maxSize + ")");
    }

    private void confirm() {
        List<MediaBean> result = new ArrayList<>(ticked.values());
        if (ModelUtils.isDebugModel()) {
            Log.d(TAG, "returning " + result.size() + " images");
        }
        RxBusResultDisposable<ImageMultipleResultEvent> target = subscriber;
        if (target == pendingSubscriber) {
            pendingSubscriber = null;
            pendingSelected = null;
        }
        if (target != null) {
            target.deliver(new ImageMultipleResultEvent(result));
        }
        finish();
    }

    private class ImageListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = (LinearLayout) convertView;
            if (row == null) {
                row = new LinearLayout(parent.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setGravity(Gravity.CENTER_VERTICAL);
                int padding = (int) (12 * parent.getResources().getDisplayMetrics().density);
                row.setPadding(padding, padding, padding, padding);
                TextView name = new TextView(parent.getContext());
                CheckBox box = new CheckBox(parent.getContext());
                // The row takes the click; the box only shows the state.
                box.setClickable(false);
                box.setFocusable(false);
                row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.addView(box);
            }
            MediaBean bean = images.get(position);
            ((TextView) row.getChildAt(0)).setText(new File(bean.getOriginalPath()).getName());
            ((CheckBox) row.getChildAt(1)).setChecked(ticked.containsKey(bean.getOriginalPath()));
            return row;
        }
    }
}
