/*
 * Tracks one running session and turns its raw inputs into a SportData record. Location fixes
 * (updateIndoorData when indoors) add distance and pace, heart-rate values come through
 * calDeviceData, and filtered ECG samples arrive from the BLE proxy listener set in startSport.
 * Whenever the distance passes another whole kilometre, the buffered heart-rate and ECG samples
 * are summarised into one row of oneKmDatas and the buffers are cleared; a separate threshold,
 * soundPlayDis, fires the SportDataImp callback. startSport must run before any location update,
 * because it creates the track list. stopSport detaches the listener, closes the trailing partial
 * section and stops the recording.
 */
package com.alberia.marathon.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.alberia.marathon.MPApp;
import com.alberia.marathon.R;
import com.alberia.marathon.constants.Constants;
import com.alberia.marathon.entity.IntervalTrainingBean;
import com.alberia.marathon.entity.MyLocation;
import com.alberia.marathon.entity.SelectEntity;
import com.alberia.marathon.entity.SportData;
import com.alberia.marathon.entity.UserInfoEntity;
import com.alberia.marathon.entity.WeatherEntity;
import com.alberia.marathon.entity.WeatherLives;
import com.alberia.pmmllibrary.PmmlUtils;
import com.jalroto.amsu_lib_ble2.BleServiceProxy;
import com.jalroto.amsu_lib_ble2.constants.BleConstants;
import com.jalroto.amsu_lib_ble2.util.SharedPreferencesUtil;
import com.jalroto.ecgndk.EcgNewEntity;
import com.jalroto.ecgndk.EcgNewNDK;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class SportDataManager {
    public long mStartTime;//开始运动时间
    public int sportTime;//运动时长
    public float sportTotalDis;//总的距离
    public float sportTotalCalorie;//总的卡路里
    public int curSepeed;//实时变化数据
    /**
     * Running sum of the model-based estimates added by calCalorie(int, int); it is never reset
     * here.
     */
    private double pmmlTotalCalorie;//PMML总的卡路里
    public float lastDis;//实时地图定位数据

    /**
     * File name returned by startRecording; buildByCurrentData copies it into ecFilePath unless
     * stopSport replaces it with a returned path.
     */
    private String ecgFileName = "";

    public ArrayList<Integer> hrList = new ArrayList<>();//心率集合
    private int maxhr = 0;//最大心率
    private int minhr = 0;//最小心率
    private List<LatLng> mLatLngList;//轨迹集合
    private LatLng lastLocation;//最后一次定位

    /**
     * Filtered ECG samples received since the last section row; the BLE listener appends to it and
     * each section summary clears it.
     */
    private ArrayList<Integer> kmEcgDatas = new ArrayList<>();
    /**
     * Heart-rate values since the last section row, kept alongside the whole-run hrList and
     * cleared after each section summary.
     */
    public ArrayList<Integer> kmHRDatas = new ArrayList<>();

    /**
     * One row per section: distance in metres, seconds, max HR, min HR, average HR, ECG result,
     * and twice the running sample count.
     */
    public ArrayList<ArrayList<String>> oneKmDatas = new ArrayList<>();

    public ArrayList<Integer> mStridefreData = new ArrayList<>();//步频集合

    /**
     * 心率回复率
     */
    public ArrayList<Integer> speedProperData = new ArrayList<Integer>();
    /**
     * Pace in seconds per km, one entry per update; an update with no movement adds 1800.
     */
    public ArrayList<Integer> speedDatas = new ArrayList<Integer>();//连续速度数据，无需去0.

    /**
     * Wall-clock time of the previous location fix; together with a null lastLocation, zero marks
     * the first fix.
     */
    private long lastLocatioinTime = 0;

    /**
     * 图片数据
     */
    public ArrayList<String> imageFilePathList = new ArrayList<>();

    /**
     * zaobo and loubo hold sums over all section analyses; the two "AppearMost" fields keep the
     * distance and seconds of the section with the highest zaobo count.
     */
    private int zaobo;
    private int loubo;
    private int zaoboAppearMostKm;
    private int zaoboAppearMostAe;

    private int intervalstate = 1;//运动类型，1为户外 2为间歇

    /**
     * Compares the first and last heart-rate samples. Under 15 samples (or null) it asks for more
     * data; otherwise the default is hrv_value_3. Example: 20 samples, 150 then 140, gives a drop
     * of 10 < 12, so hrv_value_1; 40 samples dropping 70 gives hrv_value_2; 40 samples dropping 30
     * keep the default.
     */
    public static String calculateHeartRateRecovery(Context context, ArrayList<Integer> hrvDatas) {
        String hrvResult = context.getString(R.string.hrv_value_3);
        if (hrvDatas != null && hrvDatas.size() >= 15) {
            int hrv = hrvDatas.get(0) - hrvDatas.get(hrvDatas.size() - 1);
            // Between 15 and 29 samples only the low case (<12) is tested, so a larger drop keeps
            // hrv_value_3.
            if (hrvDatas.size() < 30 && hrv < 12) {
                hrvResult = context.getString(R.string.hrv_value_1);
            } else {
                if (hrvDatas.size() >= 30) {
                    if (hrv < 22) {
                        hrvResult = context.getString(R.string.hrv_value_1);
                    } else if (hrv > 60) {
                        hrvResult = context.getString(R.string.hrv_value_2);
                    }
                }
            }
        } else {
            hrvResult = context.getString(R.string.hrv_collect);
        }
        return hrvResult;
    }

    /**
     * Section count for the record; setJXData sets it.
     */
    private int setion;

    /**
     * Receiver of the distance-threshold callback from calSoundData; may stay null, in which case
     * nothing is notified.
     */
    private SportDataImp sportDataImp;

    /**
     * Falls back to 60 kg when there is no user or the stored weight is zero; calorie and model
     * calculations use this weight.
     */
    public SportDataManager() {
        UserInfoEntity user = UserUtil.getUser();
        if (user != null && user.weight != 0) {
            userWeight = user.weight;
        } else {
            userWeight = 60;
        }
    }

    public void startSport(SportData sportData, boolean isInerstate) {
        // A supplied SportData resumes an earlier session, keeping its start time and mode;
        // otherwise a new session starts now, in mode 2 or 1.
        if (sportData != null) {
            mStartTime = sportData.timestamp;
            intervalstate = sportData.intervalstate;
        } else {
            mStartTime = System.currentTimeMillis();
            intervalstate = isInerstate ? 2 : 1;
        }

        //开始录制心率
        ecgFileName = BleServiceProxy.getInstance().startRecording();

        // Created only once, so a resumed call keeps the points already collected;
        // onMapLocationChange and buildByCurrentData need it non-null.
        if (mLatLngList == null) {
            mLatLngList = new ArrayList<>();
        }

        // Every filtered ECG frame is appended to the per-section buffer until stopSport sets the
        // listener back to null.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(new BleServiceProxy.BleDataChangeListener() {
            @Override
            public void onBleDataChange(int[] values) {
                for (int i : values) {
                    kmEcgDatas.add(i);
                }
            }
        });

        String itemString = new RunSetUtil().getDataWarm();
        if (!TextUtils.isEmpty(itemString)) {
            Gson gson = new Gson();
            SelectEntity entity = gson.fromJson(itemString, new TypeToken<SelectEntity>() {
            }.getType());
            if (entity != null) {
                float per = CommonUtil.parseFloatValue(entity.value);
                // The stored setting is in km, so a value of 2 makes the callback fire every 2000
                // m.
                soundPlayDis = per * 1000f;
            }
        }
    }

    /**
     * Re-reads the same setting as startSport. When it is empty, the current threshold is left as
     * it is.
     */
    public void resetSoundPlayDis() {
        String itemString = new RunSetUtil().getDataWarm();

        Gson gson = new Gson();
        if (!TextUtils.isEmpty(itemString)) {
            SelectEntity entity = gson.fromJson(itemString, new TypeToken<SelectEntity>() {
            }.getType());
            if (entity != null) {
                float per = CommonUtil.parseFloatValue(entity.value);
                soundPlayDis = per * 1000f;
            }
        }
    }


    public SportData stopSport() {
        // Detached first, so no samples arrive while the final record and trailing section are
        // built.
        BleServiceProxy.getInstance().setAfterFilterbleDataChangeListener(null);

        SportData sportData = buildByCurrentData(true);

        //结束录制
        String[] filepaths = BleServiceProxy.getInstance().stopRecording();
        // Only a two-element result replaces the file name taken at start, using the first path.
        if (filepaths.length == 2) {
            sportData.ecFilePath = filepaths[0];
        }
        return sportData;
    }

    /**
     * 解析心率数据
     *
     * @param value
     */
    public void calDeviceData(int value) {
        // Every value goes to both the whole-run list and the current section list.
        hrList.add(value);
        kmHRDatas.add(value);
        // Stored maximum heart rate; zero or less turns off collection for the recovery data.
        int carRate = SharedPreferencesUtil.getIntValueFromSP(Constants.SPORT_HEART);//最大心率
        if (carRate > 0) {
            //心跳回复率，最大心率 - 10次到最大心率之间为采集区间
            if (curSepeed > 0) {
                // Inclusive window [max-10, max]: with a stored 180, values 170 to 180 record the
                // current pace. The cap to 1800 also writes back into curSepeed.
                if (value >= (carRate - 10) && value <= carRate) {
                    if (curSepeed > 1800) {
                        curSepeed = 1800;
                    }
                    speedProperData.add(curSepeed);//抽查后数据
                }
            }
        }
    }

    /**
     * Snapshots all fields into a new SportData. Any exception is printed and the partly filled
     * object is still returned. isFinish only controls whether min/max heart rate are computed.
     */
    public SportData buildByCurrentData(boolean isFinish) {
        Gson gson = new Gson();
        SportData sportData = new SportData();
        try {
            sportData.state = Constants.SPORT_IS_OURDOOR ? Constants.SPORT_TYPE_OUTDOOR : Constants.SPORT_TYPE_INDOOR;
            sportData.time = sportTime;
            sportData.timestamp = mStartTime;//开始时间
            sportData.distance = sportTotalDis;
            sportData.calorie = sportTotalCalorie;
            sportData.ecFilePath = ecgFileName;//心率原始数据文件地址

            if (speedDatas != null) {
                sportData.ae = gson.toJson(speedDatas);
            }

            if (intervalstate == 2) {
                sportData.aae = jxAVSpeed;
            } else {
                float dis = this.sportTotalDis / 1000;
                // Seconds per km over the whole run: 1500 s over 5000 m gives 300. With zero
                // distance the float division yields Infinity (or NaN when time is also 0), which
                // rounds to Integer.MAX_VALUE (or 0).
                sportData.aae = Math.round(sportData.time / dis);
            }

            sportData.hrrc = gson.toJson(speedProperData);//心率回复率

            sportData.hr = gson.toJson(hrList);
            sportData.ahr = CommonDataUtil.getAVG(hrList);
            if (isFinish) {
                calHRData();
                sportData.minhr = minhr;
                sportData.maxhr = maxhr;
            }

            String pointsString = "";
            // Throws when startSport has not created the list; the catch then leaves the remaining
            // fields at their defaults.
            if (mLatLngList.size() > 0) {
                List<List<Double>> points = new ArrayList<>();
                for (LatLng latLng : mLatLngList) {
                    List<Double> point = new ArrayList<>();
                    point.add(latLng.latitude);
                    point.add(latLng.longitude);
                    points.add(point);
                }

                // Serialised as a list of [latitude, longitude] pairs in capture order.
                pointsString = gson.toJson(points);
            }
            sportData.latitudeLongitude = pointsString;


            sportData.cadence = gson.toJson(mStridefreData);
            sportData.cadenceAverage = CommonDataUtil.getAVG(mStridefreData);
            sportData.maxcadence = CommonDataUtil.getMax(mStridefreData);

            // Each outdoor call appends a row for the distance past the last whole km and clears
            // the section buffers, so calling this mid-run also adds a row.
            if (intervalstate == 1) {
                calLastKMPData(sportTotalDis);
            }
            sportData.ecAbnormalKm = gson.toJson(oneKmDatas);

            sportData.pictureUrls = (gson.toJson(imageFilePathList));
            sportData.zaobo = zaobo;
            sportData.loubo = loubo;
            sportData.zaoboAppearMostAe = zaoboAppearMostAe;
            sportData.zaoboAppearMostKm = zaoboAppearMostKm;

            sportData.section = setion;
            sportData.intervalstate = intervalstate;
            String trainings = "";
            // One [speedAV, hrvAV, strideAV] string triple per interval entry; the result stays an
            // empty string when there are none.
            if (intervalTrainingList != null && intervalTrainingList.size() > 0) {
                List<List<String>> integers = new ArrayList<>();
                for (IntervalTrainingBean it : intervalTrainingList) {
                    List<String> speeds = new ArrayList<>();
                    speeds.add(String.valueOf(it.speedAV));
                    speeds.add(String.valueOf(it.hrvAV));
                    speeds.add(String.valueOf(it.strideAV));
                    integers.add(speeds);
                }
                trainings = gson.toJson(integers);
            }
            sportData.sectionfortrendarr = trainings;
            sportData.hrrecoveryarr = gson.toJson(intervalRecoverArr);


            //获取当前天气数据
            WeatherEntity weather = SportUtils.getWeahter();
            // Only the first live-weather entry is used; with no weather data these fields keep
            // their defaults.
            if (weather != null && weather.lives != null && weather.lives.size() > 0) {
                WeatherLives lives = weather.lives.get(0);
                sportData.temperature = lives.temperature;
                sportData.humidity = lives.humidity;
                sportData.weather = lives.weather;
            }

            //空气质量数据
            sportData.windSpeed = SportUtils.getQuality();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sportData;
    }

    /**
     * 计算心率最大值，最小值
     */
    private void calHRData() {
        // Zero means "not seen yet", so values of zero or less are skipped: [0, 150, 140, 160]
        // gives min 140 and max 160. An all-zero list leaves both at 0.
        if (hrList != null) {
            minhr = 0;
            maxhr = 0;
            int size = hrList.size();
            for (int i = 0; i < size; i++) {
                int value = hrList.get(i);
                if (value > 0) {
                    if (minhr == 0) {
                        minhr = value;
                    }

                    if (maxhr == 0) {
                        maxhr = value;
                    }

                    if (value < minhr) {
                        minhr = value;
                    }

                    if (value > maxhr) {
                        maxhr = value;
                    }
                }
            }
        }
    }

    private float userWeight;

    /**
     * Distance-based estimate: weight × 1.05 × km, so 60 kg over 5000 m gives 315.00. It
     * overwrites sportTotalCalorie rather than adding to it.
     */
    public String calCalorie() {
        sportTotalCalorie = (float) (userWeight * 1.05 * sportTotalDis / 1000.0);
        sportTotalCalorie = CommonDataUtil.getFloatValue(sportTotalCalorie, 2);
        return CommonDataUtil.getFormatFloatValue(sportTotalCalorie, "0.00");
    }

    /**
     * Returns two lines: the distance-based total, then the running model total. Each model result
     * is multiplied by 4/60 before being added. The user must be non-null here, because its fields
     * are read directly; body-fat rate defaults to 11 when unset.
     */
    public String calCalorie(int ae, int curhr) {
        sportTotalCalorie = (float) (userWeight * 1.05 * sportTotalDis / 1000.0);
        sportTotalCalorie = CommonDataUtil.getFloatValue(sportTotalCalorie, 2);
        String pedometerCalorie = CommonDataUtil.getFormatFloatValue(sportTotalCalorie, "0.00");

        UserInfoEntity user = UserUtil.getUser();
        float bfr = SharedPreferencesUtil.getFloatValueFromSP("key_bfr", 11);
        int waistline = SharedPreferencesUtil.getIntValueFromSP("key_waistline");
        double calculateCalorie = PmmlUtils.calculateCalorie(MPApp.getAppContext(), ae, curhr
                , user.sex, user.height, waistline, user.age, userWeight, bfr);
        calculateCalorie = calculateCalorie * 4.0 / 60;
        pmmlTotalCalorie += calculateCalorie;
        return pedometerCalorie + "\n" + CommonDataUtil.getFormatFloatValue(pmmlTotalCalorie, "0.00");
    }


    /**
     * 计算距离的
     *
     * @param location
     */
    public void onMapLocationChange(MyLocation location) {
        // Every fix is added to the track, including ones that do not move.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        mLatLngList.add(latLng);
        // The first fix only becomes the reference point. After that lastLocatioinTime is
        // non-zero, so this branch runs once per instance.
        if (lastLocatioinTime == 0 && lastLocation == null) {
            lastLocation = latLng;
        } else {
            lastDis = AMapUtils.calculateLineDistance(lastLocation, latLng);
            if (lastDis > 0) {
                sportTotalDis += lastDis;
                // Elapsed time is whole seconds since the previous call, not since lastLocation
                // last moved. The result is pace in s/km: 10 s over 30 m gives 10 / 0.03 = 333.
                long dur = (System.currentTimeMillis() - lastLocatioinTime) / 1000;
                lastLocation = latLng;
                curSepeed = (int) (dur / (lastDis / 1000));
                // Zero-second intervals give a pace of 0, which is clamped to 1800 along with
                // anything above 1800.
                if (curSepeed > 1800 || curSepeed <= 0) {
                    curSepeed = 1800;
                }
                speedDatas.add(curSepeed);
                // Section and threshold checks run only in mode 1; in mode 2 the distance still
                // grows.
                if (intervalstate == 1) {
                    calOneKMPData(sportTotalDis);
                    calSoundData(sportTotalDis);
                }
            } else {
                speedDatas.add(1800);
            }
        }
        lastLocatioinTime = System.currentTimeMillis();
    }

    /**
     * Indoor counterpart of onMapLocationChange, with distance and pace supplied by the caller.
     * speedDatas keeps the unclamped pace, while curSepeed is clamped to 1800. Section and
     * threshold checks run whatever the mode is.
     */
    public void updateIndoorData(float addDis, int curPace) {
        if (addDis > 0) {
            sportTotalDis += addDis;
            speedDatas.add(curPace);
            curSepeed = curPace;
            if (curSepeed > 1800 || curSepeed <= 0) {
                curSepeed = 1800;
            }
            calOneKMPData(sportTotalDis);
            calSoundData(sportTotalDis);
        } else {
            speedDatas.add(1800);
        }
    }

    /**
     * Only updates and clamps the current pace; no distance, list or section state changes.
     */
    public void updateIndoorDataJX(int curPace) {
        curSepeed = curPace;
        if (curSepeed > 1800 || curSepeed <= 0) {
            curSepeed = 1800;
        }
    }

    /**
     * 初始化时间
     */
    private int oldSpedIndex = 0;//老距离索引
    /**
     * timeIndex is sportTime when the last whole-km row was closed; section durations are measured
     * from it.
     */
    private int timeIndex = 0;
    /**
     * Running total of ECG samples across all section summaries; each row stores twice this value.
     */
    private int size = 0;
    /**
     * Highest per-section zaobo count seen so far; a later section must exceed it strictly to
     * replace it.
     */
    private int maxZaoBo = 0;

    /**
     * Closes a section when the whole-km count changes. If one update jumps from 1.9 km to 3.1 km,
     * a single row is written at 3000 m and the 2000 m row is skipped.
     */
    private void calOneKMPData(float totalDis) {
        int kmIndex = (int) (totalDis / 1000);
        if (kmIndex < 1) {
            return;
        }
        if (oldSpedIndex == kmIndex) {
            return;
        }

        int time = sportTime;
        // Seconds since the last row, clamped into (0, 1800].
        int dur = time - timeIndex;
        if (dur > 1800 || dur <= 0) {
            dur = 1800;
        }

        ArrayList<String> oneKmData = new ArrayList<>();
        oneKmData.add(String.valueOf(kmIndex * 1000));//每公里
        oneKmData.add(String.valueOf(dur));//每公里速度

        int maxhr = 0;
        int minhr = 0;
        int avhr = 0;
        if (kmHRDatas != null && kmHRDatas.size() > 0) {
            avhr = CommonDataUtil.getAVG(kmHRDatas);
            int size = kmHRDatas.size();
            for (int i = 0; i < size; i++) {
                int value = kmHRDatas.get(i);
                if (value > 0) {
                    if (minhr == 0) {
                        minhr = value;
                    }

                    if (maxhr == 0) {
                        maxhr = value;
                    }

                    if (value < minhr) {
                        minhr = value;
                    }

                    if (value > maxhr) {
                        maxhr = value;
                    }
                }
            }
        }

        oneKmData.add(String.valueOf(maxhr));//最大心率
        oneKmData.add(String.valueOf(minhr));//最小心率
        oneKmData.add(String.valueOf(avhr));//平均心率

        String heartData = "";
        // size resolves to the field here, since the local size above lives only inside the if
        // block, so the count keeps accumulating.
        size = this.size + kmEcgDatas.size();
        // The analysis runs on a copy of the buffer, which the BLE listener keeps appending to.
        double[] ecgData = CommonDataUtil.getEcgIntArray(new ArrayList<Integer>(kmEcgDatas));
        EcgNewEntity ecgResult = EcgNewNDK.getEcgResult(ecgData, ecgData.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_V6_GAINK);
        if (null != ecgResult) {
            heartData = heartData + ecgResult.getRunTotal();

            int zaobo = ecgResult.getZaoBoTotal();
            if (zaobo > maxZaoBo) {
                maxZaoBo = zaobo;
                zaoboAppearMostKm = kmIndex;
                zaoboAppearMostAe = dur;
            }


            this.zaobo += zaobo;
            this.loubo += ecgResult.lb;
        }

        oneKmData.add(heartData);//ecg分析结果
        oneKmData.add(String.valueOf(size * 2) );//心率原始数据

        oneKmDatas.add(oneKmData);
        kmHRDatas.clear();
        kmEcgDatas.clear();

        // Recorded only after the row is added, so the next row measures distance and time from
        // this kilometre.
        oldSpedIndex = kmIndex;
        timeIndex = time;
    }

    /**
     * Closes one fixed 800 m interval section with a caller-supplied speed. It does not advance
     * oldSpedIndex or timeIndex, so dur counts from the last whole-km row, or from 0.
     */
    public void calOneKMPDataJX(int spead, int curIndex) {
        int time = sportTime;
        int dur = time - timeIndex;

        ArrayList<String> oneKmData = new ArrayList<>();
        oneKmData.add(String.valueOf(800));//每公里
        oneKmData.add(String.valueOf(spead));//每公里速度

        int maxhr = 0;
        int minhr = 0;
        int avhr = 0;
        if (kmHRDatas != null && kmHRDatas.size() > 0) {
            avhr = CommonDataUtil.getAVG(kmHRDatas);
            int size = kmHRDatas.size();
            for (int i = 0; i < size; i++) {
                int value = kmHRDatas.get(i);
                if (value > 0) {
                    if (minhr == 0) {
                        minhr = value;
                    }

                    if (maxhr == 0) {
                        maxhr = value;
                    }

                    if (value < minhr) {
                        minhr = value;
                    }

                    if (value > maxhr) {
                        maxhr = value;
                    }
                }
            }
        }

        oneKmData.add(String.valueOf(maxhr));//最大心率
        oneKmData.add(String.valueOf(minhr));//最小心率
        oneKmData.add(String.valueOf(avhr));//平均心率

        int heartData = 0;
        size = this.size + kmEcgDatas.size();
        double[] ecgData = CommonDataUtil.getEcgIntArray(new ArrayList<Integer>(kmEcgDatas));
        EcgNewEntity ecgResult = EcgNewNDK.getEcgResult(ecgData, ecgData.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_V6_GAINK);
        if (null != ecgResult) {
            int zaobo = ecgResult.getZaoBoTotal();
            if (zaobo > maxZaoBo) {
                maxZaoBo = zaobo;
                // Position stored in metres: curIndex 3 gives 2400.
                zaoboAppearMostKm = curIndex * 800;
                zaoboAppearMostAe = dur;
            }

            this.zaobo += zaobo;
            this.loubo += ecgResult.lb;

            // Unlike the whole-km rows, the ECG column here is the zaobo count plus lb as a
            // number.
            heartData = zaobo + ecgResult.lb;
        }

        oneKmData.add(String.valueOf(heartData));//ecg分析结果
        oneKmData.add(String.valueOf(size * 2) );//心率原始数据

        oneKmDatas.add(oneKmData);
        kmHRDatas.clear();
        kmEcgDatas.clear();
    }

    /**
     * 计算播报数据
     *
     * @param totalDis
     */

    private float soundPlayDis = 1000;//播报距离 单位米
    private int oldSoundIndex = 0;
    private int soundTimeIndex = 0;

    /**
     * Fires once each time the distance crosses a further multiple of soundPlayDis: with 500 m it
     * fires at 500, 1000, 1500 and so on.
     */
    private void calSoundData(float totalDis) {
        int kmIndex = (int) (totalDis / soundPlayDis);
        if (kmIndex < 1) {
            return;
        }

        if (oldSoundIndex == kmIndex) {
            return;
        }

        int time = sportTime;

        //平均每公里用时
        int dur = (int) (sportTime / (sportTotalDis / 1000));

        if (dur > 1800 || dur <= 0) {
            dur = 1800;
        }

        if (sportDataImp != null) {
            Log.e("zyz", "sportTotalDis=" + sportTotalDis + "-sportTime=" + sportTime + "--forOneKMSecond=" + dur + "--curSepeed=" + curSepeed);
            sportDataImp.runOneKm(sportTotalDis, sportTime, dur, curSepeed);
        }

        oldSoundIndex = kmIndex;
        soundTimeIndex = time;
    }

    /**
     * 计算剩余距离的数据
     *
     * @param totalDis
     */
    private void calLastKMPData(float totalDis) {
        // Distance past the last whole-km row: 5300 m after five rows leaves 300 m, giving a row
        // labelled "5300.0".
        double lastDis = totalDis - oldSpedIndex * 1000;//剩余距离
        if (lastDis > 0) {
            int dur = sportTime - timeIndex;
            ArrayList<String> oneKmData = new ArrayList<>();
            oneKmData.add(String.valueOf(totalDis));//每公里

            // Scales elapsed seconds to a per-km pace: 90 s over 300 m gives 300.
            dur = (int) (dur / (lastDis / 1000));
            if (dur > 1800 || dur <= 0) {
                dur = 1800;
            }
            oneKmData.add(String.valueOf(dur));//每公里速度

            int maxhr = 0;
            int minhr = 0;
            int avhr = 0;
            if (kmHRDatas != null && kmHRDatas.size() > 0) {
                avhr = CommonDataUtil.getAVG(kmHRDatas);
                int size = kmHRDatas.size();
                for (int i = 0; i < size; i++) {
                    int value = kmHRDatas.get(i);
                    if (value > 0) {
                        if (minhr == 0) {
                            minhr = value;
                        }

                        if (maxhr == 0) {
                            maxhr = value;
                        }

                        if (value < minhr) {
                            minhr = value;
                        }

                        if (value > maxhr) {
                            maxhr = value;
                        }
                    }
                }
            }

            oneKmData.add(String.valueOf(maxhr));//最大心率
            oneKmData.add(String.valueOf(minhr));//最小心率
            oneKmData.add(String.valueOf(avhr));//平均心率

            String heartData = "";
            size = this.size + kmEcgDatas.size();
            double[] ecgData = CommonDataUtil.getEcgIntArray(new ArrayList<Integer>(kmEcgDatas));
            EcgNewEntity ecgResult = EcgNewNDK.getEcgResult(ecgData, ecgData.length, BleConstants.oneSecondFrame, BleConstants.EXCEPTION_V6_GAINK);
            if (null != ecgResult) {
                heartData = heartData + ecgResult.getRunTotal();

                int zaobo = ecgResult.getZaoBoTotal();
                int loubo = ecgResult.lb;
                // Only non-negative counts are added here, and the most-zaobo section fields are
                // not updated.
                if (zaobo >= 0) {
                    this.zaobo += zaobo;
                }

                if (loubo >= 0) {
                    this.loubo += loubo;
                }
            }

            oneKmData.add(heartData);//ecg分析结果
            oneKmData.add(String.valueOf(size * 2) );//心率原始数据

            oneKmDatas.add(oneKmData);

            kmHRDatas.clear();
            kmEcgDatas.clear();
        }
    }


    /**
     * 根据左右脚的步数，计算出行走的距离
     *
     * @param leftStepNum  左脚步数
     * @param rightStepNum 右脚步数
     * @return 距离
     */
    public float calculateDistance(int leftStepNum, int rightStepNum) {
        float distance;
        //步长
        int height;
        UserInfoEntity user = UserUtil.getUser();
        if (user != null) {
            height = (int) user.height;
        } else {
            height = 0;
        }

        //算法:每走一步，等于步长, 移动平均身高的55%，计算平均每步步长
        if (height == 0) {
            //没有设置身高时使用默认身高
            height = 165;
        }
        // Each step counts as 55% of height in centimetres, turned into metres: 170 cm gives 0.935
        // m, so 1000 steps give 935 m. Missing or zero height uses 165 cm.
        distance = (leftStepNum + rightStepNum) * (height * 0.55F / 100.0F);
        return distance;
    }

    public interface SportDataImp {
        /**
         * Called with total metres, elapsed seconds, whole-run average s/km (clamped to 1800) and
         * the current pace.
         */
        void runOneKm(float sportTotalDis, int sportTime, int forOneKMSecond, int curSpeed);
    }

    public void setSportDataImp(SportDataImp sportDataImp) {
        this.sportDataImp = sportDataImp;
    }


    private List<IntervalTrainingBean> intervalTrainingList = new ArrayList<>();
    private List<Float> intervalRecoverArr = new ArrayList<>();
    private int jxAVSpeed;

    /**
     * Loads interval results and switches to mode 2. Distance is always section × 800 m, even when
     * the list's size sets setion instead.
     */
    public void setJXData(List<IntervalTrainingBean> arrays, List<Float> recoverArrs, int section) {
        this.intervalTrainingList = arrays;
        this.intervalRecoverArr = recoverArrs;
        if (arrays == null) {
            this.setion = section;
        } else {
            this.setion = arrays.size();
        }
        intervalstate = 2;
        sportTotalDis = section * 800;

        if (intervalTrainingList != null) {
            for (IntervalTrainingBean it : intervalTrainingList) {
                // Adds onto whatever jxAVSpeed already holds, which is zero on a new instance,
                // then integer-divides by the entry count.
                jxAVSpeed += it.speedAV;
            }

            if (intervalTrainingList.size() > 0) {
                jxAVSpeed = jxAVSpeed / intervalTrainingList.size();
            }
        }
    }
}
