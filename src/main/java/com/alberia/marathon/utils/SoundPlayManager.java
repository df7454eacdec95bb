package com.alberia.marathon.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the run's voice cues: each numeric id is one clip, res/raw/voice_&lt;id&gt;. A list is
 * played clip after clip; a new request replaces whatever is still playing or waiting. Calls
 * may come from any thread; the clips' completions come on the main thread.
 * <p>
 * The ids SoundPlayUtil uses:
 * 0-59 the numbers 零 to 五十九 (10 is 十, also used to build 11-99 from digits),
 * 60 一百, 61 二百, 62 点五, 63 小时, 64 分钟, 65 分, 66 秒, 67 公里, 68 心率,
 * 69 心率过高, 70 心率过低,
 * 72 蓝牙连接异常，请重新打开APP，重新连接设备, 73 后台设备连接断开, 74 运动距离, 75 运动时间,
 * 76 配速, 77 消耗, 78 开始运动, 79 您已暂停运动, 80 您已继续运动, 82 提示音,
 * 83-86 按10公里/按5公里/按公里数/按时间播报, 87 结束跑步, 88-97 第一到第十阶段,
 * 98 开始（阶段开始；快速跑 800 米）, 99-101 快速跑 400/200/100 米, 102 快速跑结束,
 * 103 下蹲开始, 104 下蹲结束, 105 五大周期完成.
 * An id without a clip is skipped.
 */
public class SoundPlayManager {

    private static final String TAG = "SoundPlayManager";

    private final Context context;
    private final List<Integer> queue = new ArrayList<>();
    private MediaPlayer player;

    public SoundPlayManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public void playAudio(int audioId) {
        ArrayList<Integer> audios = new ArrayList<>();
        audios.add(audioId);
        playAudio(audios);
    }

    public synchronized void playAudio(ArrayList<Integer> audios) {
        stop();
        queue.addAll(audios);
        playNext();
    }

    private void stop() {
        queue.clear();
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void playNext() {
        while (!queue.isEmpty()) {
            int id = queue.remove(0);
            int resId = context.getResources().getIdentifier("voice_" + id, "raw", context.getPackageName());
            // create() returns null when the clip cannot be opened: go on with the next one.
            MediaPlayer next = resId == 0 ? null : MediaPlayer.create(context, resId);
            if (next == null) {
                Log.w(TAG, "no clip for voice id " + id);
                continue;
            }
            player = next;
            next.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    synchronized (SoundPlayManager.this) {
                        mp.release();
                        if (player == mp) {
                            player = null;
                            playNext();
                        }
                    }
                }
            });
            next.start();
            return;
        }
    }
}
