/*
 * Builds sequences of integer audio ids for spoken workout prompts and hands them to a
 * SoundPlayManager created from the given Context. Simple prompts pass a single id. Composite
 * reports assemble an ArrayList from fixed ids, raw counts and the lists made by getNumber and
 * addSpeedAudio, then play it in one call. The public playAudio60s flag gates the two heart-rate
 * reports. Both playSportData overloads, both heart reports and bleDisconnect clear the flag after
 * playing, so another heart report needs it set again from outside.
 */
package com.alberia.marathon.utils;

import android.content.Context;
import android.text.TextUtils;

import com.jalroto.amsu_lib_ble2.util.LogUtil;

import java.util.ArrayList;

/**
 * 根据业务需求，几种不同播放音频的方式
 */
public class SoundPlayUtil {

    /**
     * Created once in the constructor; every method here only builds ids and delegates playback to
     * it.
     */
    private SoundPlayManager soundPlayManager;

    public SoundPlayUtil(Context context) {
        soundPlayManager = new SoundPlayManager(context);
    }

    /**
     * Milliseconds: playSportData divides its remainders by 1000 to get whole seconds, so duration
     * is expected in milliseconds.
     */
    private final long ONE_MINUTE = 60000;
    private final long ONE_HOUR = 3600000;
    private final long ONE_DAY = 24 * ONE_HOUR;
    private final long ONE_WEEK = 7 * ONE_DAY;


    public void playSignAudio(int AudioId) {
        soundPlayManager.playAudio(AudioId);
    }


    /**
     * 暂停运动
     */
    public void stopSport() {
        soundPlayManager.playAudio(79);
    }

    public void continueSport() {
        soundPlayManager.playAudio(80);
    }

    /**
     * Gate for playJXHeartSound and playHeartSound, which do nothing while it is false; nothing in
     * this class sets it true.
     */
    public boolean playAudio60s = false;


    /**
     * 蓝牙断开 APP后台运动完成
     */
    public void bleDisconnect() {
        // Clears playAudio60s after queuing 82 and 73, whereas bleConnectError leaves the flag as
        // it is.
        ArrayList<Integer> audios = new ArrayList<>();
        audios.add(82);
        audios.add(73);
        soundPlayManager.playAudio(audios);
        playAudio60s = false;
    }


    /**
     * 蓝牙通信异常也播这个 蓝牙通信异常 APP后台运动完成
     */
    public void bleConnectError() {
        ArrayList<Integer> audios = new ArrayList<>();
        audios.add(82);
        audios.add(72);
        soundPlayManager.playAudio(audios);
    }

//    BY_TIME：["按照时间播报", 0],
//    BY_KM:["按照公里数播报", 1],
//    BY_5KM:["按照5公里播报", 5],
//    BY_10KM:["按照10公里播报", 10],

    /**
     * 至简运动播放语音
     */
    public void playJXRS(int rs) {
        // Only 0, 1, 5 and 10 play anything; any other rs is ignored.
        switch (rs) {
            case 0:
                soundPlayManager.playAudio(86);
                break;
            case 1:
                soundPlayManager.playAudio(85);
                break;
            case 5:
                soundPlayManager.playAudio(84);
                break;
            case 10:
                soundPlayManager.playAudio(83);
                break;
        }
    }

    /**
     * 至简运动 阶段开始
     */
    public void playStartSetion(int sections) {
        // Sections 1 to 10 map to ids 88 to 97, and 98 is appended in every case, so an
        // out-of-range section plays 98 alone.
        ArrayList<Integer> audios = new ArrayList<>();
        switch (sections) {
            case 1:
                audios.add(88);
                break;
            case 2:
                audios.add(89);
                break;
            case 3:
                audios.add(90);
                break;
            case 4:
                audios.add(91);
                break;
            case 5:
                audios.add(92);
                break;
            case 6:
                audios.add(93);
                break;
            case 7:
                audios.add(94);
                break;
            case 8:
                audios.add(95);
                break;
            case 9:
                audios.add(96);
                break;
            case 10:
                audios.add(97);
                break;
        }
        audios.add(98);
        soundPlayManager.playAudio(audios);
    }

    /**
     * 快速运动 开始
     */
    public void playJXFastRun(int start) {
        // Only 0, 800, 400, 200 and 100 are recognized; other values play nothing.
        switch (start) {
            case 0:
                soundPlayManager.playAudio(102);
                break;
            case 800:
                soundPlayManager.playAudio(98);
                break;
            case 400:
                soundPlayManager.playAudio(99);
                break;
            case 200:
                soundPlayManager.playAudio(100);
                break;
            case 100:
                soundPlayManager.playAudio(101);
                break;
        }
    }


    /**
     * 大周期 个周期结束
     */
    public void playJXSetion(int section) {
        // Same 1 to 10 onto 88 to 97 mapping as playStartSetion, but with no trailing 98, so an
        // out-of-range section plays nothing.
        switch (section) {
            case 1:
                soundPlayManager.playAudio(88);
                break;
            case 2:
                soundPlayManager.playAudio(89);
                break;
            case 3:
                soundPlayManager.playAudio(90);
                break;
            case 4:
                soundPlayManager.playAudio(91);
                break;
            case 5:
                soundPlayManager.playAudio(92);
                break;
            case 6:
                soundPlayManager.playAudio(93);
                break;
            case 7:
                soundPlayManager.playAudio(94);
                break;
            case 8:
                soundPlayManager.playAudio(95);
                break;
            case 9:
                soundPlayManager.playAudio(96);
                break;
            case 10:
                soundPlayManager.playAudio(97);
                break;
        }

    }


    /**
     * 至简运动结束跑步
     */
    public void playJXContinue() {
        soundPlayManager.playAudio(87);
    }

    /**
     * 至简运动下蹲开始
     */
    public void playDown120() {
        soundPlayManager.playAudio(103);
    }

    /**
     * 至简运动下蹲结束
     */
    public void playDown120Succ() {
        soundPlayManager.playAudio(104);
    }

    /**
     * 至简运动五大周期播报
     */
    public void playJXComplete() {
        soundPlayManager.playAudio(105);
    }


    public void playJXHeartSound(int heart) {
        // One arming of the flag yields one report, 82, 68, then the digits of heart from
        // getNumber, after which the flag is cleared.
        if (playAudio60s) {
            ArrayList<Integer> audios = new ArrayList<>();
            audios.add(82);
            audios.add(68);
            audios.addAll(getNumber(heart));
            soundPlayManager.playAudio(audios);
            playAudio60s = false;
        }
    }

    /**
     * 心率
     */
    public void playHeartSound(int type, int heart) {
        if (playAudio60s) {
            ArrayList<Integer> audios = new ArrayList<>();
            audios.add(82);
            audios.add(68);
            audios.addAll(getNumber(heart));
            // type is appended as a raw audio id after the number, so the caller picks the closing
            // clip.
            audios.add(type);
            soundPlayManager.playAudio(audios);
            playAudio60s = false;
        }
    }


    /**
     * 距离 配速 心率
     */
    public void playSportData(float distance, int duration, ArrayList<Integer> paces, int heart, float spend) {
        ArrayList<Integer> audios = new ArrayList<>();

        audios.clear();
        audios.add(82);
        audios.add(74);
        // Whole kilometres are appended as a raw value, and the first decimal digit of the float
        // text decides whether 62 follows: 3600 m gives 3.6, so 3 and 62, while 3400 m gives 3.4,
        // so only 3.
        float km = distance / 1000;
        audios.add((int) km);
        String s = String.valueOf(km);
        int dotIndex = s.indexOf(".");
        int length = s.length();

        if (length >= (dotIndex + 2)) {
            int i = Integer.parseInt(s.substring(dotIndex + 1, dotIndex + 2));
            if (i >= 5) {
                audios.add(62);
            }
        }
        audios.add(67);
        audios.add(75);
        // Strictly greater, so exactly 3,600,000 ms falls to the minute branch and is read as 60,
        // 65, 0, 66. For 3,725,000 ms this gives 1, 63, and then the 125,000 ms remainder gives 2,
        // 65, 5, 66.
        if (duration > ONE_HOUR) {
            audios.add((int) (duration / ONE_HOUR));
            audios.add(63);
            int i = (int) (duration % ONE_HOUR);
            if (i > ONE_MINUTE) {
                int minutes = (int) (i / ONE_MINUTE);
                int restMillis = (int) (i % ONE_MINUTE);
                audios.add(minutes);
                // A remainder of whole minutes, such as 3,720,000 ms, ends with 64 in place of a
                // seconds count.
                if (restMillis == 0) {
                    audios.add(64);
                } else {
                    audios.add(65);
                    audios.add(restMillis / 1000);
                    audios.add(66);
                }
            } else {
                // A remainder of a minute or less is read as seconds only, so 3,630,000 ms gives
                // 1, 63, 30, 66.
                audios.add(i / 1000);
                audios.add(66);
            }
        } else {
            // Under an hour, 125,000 ms gives 2, 65, 5, 66 and 45,000 ms gives 45, 66. These
            // counts go in as raw ids and are not split by getNumber.
            if (duration > ONE_MINUTE) {
                audios.add((int) (duration / ONE_MINUTE));
                audios.add(65);
                int i = (int) (duration % ONE_MINUTE);
                audios.add(i / 1000);
                audios.add(66);
            } else {
                audios.add(duration / 1000);
                audios.add(66);
            }
        }

        audios.add(76);
        // The pace list is averaged by RunUtil and formatted by getSplitTime2, and spend goes
        // through getSpeed; both results must be text that addSpeedAudio can parse.
        audios.addAll(addSpeedAudio(RunUtil.INSTANCE.getSplitTime2(RunUtil.INSTANCE.calculateAverageSpeed(paces))));
        audios.add(77);
        audios.addAll(addSpeedAudio(RunUtil.INSTANCE.getSpeed(spend)));
        // A heart rate of 0 counts as absent, so both 68 and the number are left out.
        if (heart != 0) {
            audios.add(68);
            audios.addAll(getNumber(heart));
        }
        soundPlayManager.playAudio(audios);

        // Cleared even when heart is 0, so this report also uses up any pending heart-report
        // arming.
        playAudio60s = false;
    }


    /**
     * 距离 时间 配速 卡路里 心率
     */
    public void playSportData(float distance, int duration, int pace, int heart, int spend) {
        // Same layout as the list-based overload, except that pace arrives already as one value
        // and spend is formatted with secondTimeWithoutSign instead of getSpeed.
        ArrayList<Integer> audios = new ArrayList<>();

        audios.clear();
        audios.add(82);
        audios.add(74);
        float km = distance / 1000;
        audios.add((int) km);
        String s = String.valueOf(km);
        int dotIndex = s.indexOf(".");
        int length = s.length();

        if (length >= (dotIndex + 2)) {
            int i = Integer.parseInt(s.substring(dotIndex + 1, dotIndex + 2));
            if (i >= 5) {
                audios.add(62);
            }
        }
        audios.add(67);
        audios.add(75);
        if (duration > ONE_HOUR) {
            audios.add((int) (duration / ONE_HOUR));
            audios.add(63);
            int i = (int) (duration % ONE_HOUR);
            if (i > ONE_MINUTE) {
                int minutes = (int) (i / ONE_MINUTE);
                int restMillis = (int) (i % ONE_MINUTE);
                audios.add(minutes);
                if (restMillis == 0) {
                    audios.add(64);
                } else {
                    audios.add(65);
                    audios.add(restMillis / 1000);
                    audios.add(66);
                }
            } else { // < minute

                audios.add(i / 1000);
                audios.add(66);
            }
        } else { // < hour
            if (duration > ONE_MINUTE) {
                audios.add((int) (duration / ONE_MINUTE));
                audios.add(65);
                int i = (int) (duration % ONE_MINUTE);
                audios.add(i / 1000);
                audios.add(66);
            } else {
                audios.add(duration / 1000);
                audios.add(66);
            }
        }
        audios.add(76);
        audios.addAll(addSpeedAudio(RunUtil.INSTANCE.getSplitTime2(pace)));
        audios.add(77);
        audios.addAll(addSpeedAudio(RunUtil.INSTANCE.secondTimeWithoutSign(spend)));

        if (heart != 0) {
            audios.add(68);
            audios.addAll(getNumber(heart));

        }

        soundPlayManager.playAudio(audios);

        playAudio60s = false;
    }

//    72	蓝牙连接异常，请重新打开APP，重现连接设备
//    73	后台设备连接断开
//    74	公里
//    75	运动时间
//    76	配速
//    77	消耗
//    79	您已暂停运动
//    80	您已继续运动


    private ArrayList<Integer> addSpeedAudio(String pace) {
        ArrayList<Integer> paces = new ArrayList<>();
        try {
            // Expects text of the form minutes'seconds''. For 5'30'' the first quote is at 1 and
            // the double quote at 4, giving 5, 65, 30, 66. On a parse failure the error is logged
            // and whatever was added before it is returned, so text with no quote yields an empty
            // list.
            paces.add(Integer.parseInt(pace.substring(0, pace.indexOf("'"))));
            paces.add(65);
            paces.add(Integer.parseInt(pace.substring(pace.indexOf("'") + 1, pace.indexOf("''"))));
            paces.add(66);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("SoundPlayUtil", "addSpeedAudio error:" + e.toString());
        }
        return paces;
    }

    private ArrayList<Integer> getNumber(int timeUnit) {
        ArrayList<Integer> bytes = new ArrayList<>();
        try {
            // Below 10 the value itself is the id, and 10 to 99 go through addNumber, so 35
            // becomes 3, 10, 5.
            if (timeUnit < 100) {
                if (timeUnit < 10) {
                    bytes.add(timeUnit);
                } else {
                    bytes.addAll(addNumber(timeUnit));
                }
            } else if (timeUnit >= 100 && timeUnit < 200) {
                // 100 to 199 start with 60 and 200 to 299 with 61, then the non-zero remainder
                // goes through addNumber: 105 gives 60, 0, 5, 150 gives 60, 5, 10, and 200 gives
                // 61 alone.
                bytes.add(60);
                int i = timeUnit % 100;
                if (i > 0) {
                    bytes.addAll(addNumber(i));
                }
            } else if (timeUnit >= 200 && timeUnit < 300) {
                bytes.add(61);
                int i = timeUnit % 200;
                if (i > 0) {
                    bytes.addAll(addNumber(i));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("SoundPlayUtil", "getNumber error:" + e.toString());
        }
        return bytes;
    }

    private ArrayList<Integer> addNumber(int timeUnit) {
        ArrayList<Integer> types = new ArrayList<>();


        try {
            String s = String.valueOf(timeUnit);

            // A single digit gets a leading 0, so 5 becomes 0, 5. Two digits give the tens digit,
            // then 10, then the units digit unless it is 0, so 47 gives 4, 10, 7 and 40 gives 4,
            // 10. Only the first two characters are read, and getNumber only passes values below
            // 100.
            if (s.length() == 1) {
                types.add(0);
            }
            if (!TextUtils.isEmpty(s))
                types.add(Integer.parseInt(s.substring(0, 1)));
            if (s.length() > 1) {
                types.add(10);
                int i = Integer.parseInt(s.substring(1, 2));
                if (i > 0) {
                    types.add(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.e("SoundPlayUtil", "addNumber error:" + e.toString());
        }
        return types;

    }
}
