/*
 * Holds one recorded run, both as a row of the sport_data table through xUtils annotations and as
 * a Parcelable. The row key is timestamp (isId with autoGen false), so a unique start time must be
 * set before saving; the id column is an ordinary int. state uses Constants.SPORT_TYPE_INDOOR and
 * SPORT_TYPE_OUTDOOR. writeToParcel and the Parcel constructor copy every declared field in one
 * fixed order. toString and toOtherString each print a subset of the fields.
 */
package com.alberia.marathon.entity;

import android.os.Parcel;
import android.os.Parcelable;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "sport_data")
public class SportData implements Parcelable {


    /**
     * timestamp
     * time
     * weather
     * windSpeed
     * temperature
     * humidity
     * cadence
     * calorie
     * maxhr
     * minhr
     * ae
     * aae
     * hr
     * ec
     * ecfile
     * ecAbnormalKm
     * loubo
     * zaobo
     * zaoboAppearMostKm
     * zaoboAppearMostAe
     * climbTotal
     * pictureurls
     */
    @Column(name = "id")
    public int id;

    /**
     * 开始时间
     * 时间戳
     */
    @Column(name = "timestamp", isId = true, autoGen = false)
    public long timestamp;

    /**
     * 跑步时间  单位：秒
     */
    @Column(name = "time")
    public int time;

    /**
     * Weather, wind speed, temperature and humidity are stored as text, like WeatherLives' fields,
     * so they must be parsed before any arithmetic.
     */
    @Column(name = "weather")
    public String weather;

    @Column(name = "windSpeed")
    public String windSpeed;

    @Column(name = "temperature")
    public String temperature;

    @Column(name = "humidity")
    public String humidity;

    /**
     * 平均卡路里
     */
    @Column(name = "calorie")
    public float calorie;

    /**
     * 平均步频   步/分钟
     */
    @Column(name = "cadence")
    public String cadence;

    /**
     * Unlike ahr and aae below, which hold int averages, hr and ae hold text.
     */
    @Column(name = "hr")
    public String hr;

    @Column(name = "ae")
    public String ae;

    @Column(name = "hrrc")
    public String hrrc;

    /**
     * zaobo and loubo are whole numbers, so any fraction is lost when a value is stored in them.
     */
    @Column(name = "zaobo")
    public int zaobo;

    @Column(name = "loubo")
    public int loubo;

    @Column(name = "zaoboAppearMostKm")
    public int zaoboAppearMostKm;

    @Column(name = "zaoboAppearMostAe")
    public int zaoboAppearMostAe;

    @Column(name = "ec")
    public String ec;

    @Column(name = "ecFilePath")
    public String ecFilePath;

    @Column(name = "ecAbnormalKm")
    public String ecAbnormalKm;

    /**
     * 这次总的爬坡
     */
    @Column(name = "climbTotal")
    public String climbTotal;

    @Column(name = "pictureUrls")
    public String pictureUrls;

    //=========本地添加参数====================================
    @Column(name = "distance")
    public float distance = 0.0f;

    /**
     *心率
     */
    @Column(name = "ahr")
    public int ahr = 0;

    /**
     * AE
     */
    @Column(name = "aae")
    public int aae = 0;


    /**
     * 坐标点：176.9|147.8;322.2|157.8
     */
    @Column(name = "latitudeLongitude")
    public String latitudeLongitude;
    /**
     * Leaves every field at its declared initializer: distance 0, ahr 0, aae 0, intervalstate 1,
     * and the rest zero, false or null. It is the only public way to create an empty row, since
     * the Parcel constructor is protected.
     */
    public SportData() {
    }

    /**
     * 步幅
     */
    @Column(name = "ras")
    public String ras;

    /**
     * 平均步幅 单位：毫米
     */
    @Column(name = "ra")
    public int ra;

    /**
     * 最大心率
     */
    @Column(name = "maxhr")
    public int maxhr;

    /**
     * 最小心率
     */
    @Column(name = "minhr")
    public int minhr;

    /**
     * 平均步频
     */
    @Column(name = "cadenceAverage")
    public int cadenceAverage;

    /**
     * 最大步频
     */
    @Column(name = "maxcadence")
    public int maxcadence;

    /**
     * 1 室内 2 室外 (Constants.SPORT_TYPE_INDOOR, SPORT_TYPE_OUTDOOR)
     */
    @Column(name = "state")
    public int state;

    /**
     * 运动建议
     */
    @Column(name = "sportEvaluate")
    public int sportEvaluate;

    /**
     * 运动建议选择
     * 1,2,3,4 用，分隔
     */
    @Column(name = "sportEvaluateChoose")
    public String sportEvaluateChoose;


    /**
     * 感受
     */
    @Column(name = "feeling")
    public String feeling;

    @Column(name = "isUpload")
    public boolean isUpload;

    /**
     * 小段状态 0 正式 1 准备
     */
    @Column(name = "intervalstate")
    public int intervalstate = 1;

    /**
     * 关于运动模式
     * 0 匀速
     * 20 间歇
     * 21 间歇秒速隐藏计数
     * 10 AI
     * 11 AI秒数隐藏计数
     */
    @Column(name = "section")
    public int section;

    /**
     * 速度变化曲线数据
     */
    @Column(name = "sectionfortrendarr")
    public String sectionfortrendarr;

    /**
     * 心率恢复曲线的数据
     */
    @Column(name = "hrrecoveryarr")
    public String hrrecoveryarr;

    /**
     * 公差率  间歇运动到刻度值5是显示，小于为绿色大于为红色
     */
    @Column(name = "allowance5")
    public String allowance5;

    /**
     * 标志这个数据是否作为主数据
     * 1主数据  0从属数据
     */
    @Column(name = "inuse")

    public int inuse;

    /**
     * Writes fields in declaration order, which the Parcel constructor reads back in the same
     * sequence. A Parcel stores no field names, so a field inserted or moved here without the same
     * change there shifts every later read.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeLong(timestamp);
        dest.writeInt(time);
        dest.writeString(weather);
        dest.writeString(windSpeed);
        dest.writeString(temperature);
        dest.writeString(humidity);
        dest.writeFloat(calorie);
        dest.writeString(cadence);
        dest.writeString(hr);
        dest.writeString(ae);
        dest.writeString(hrrc);
        dest.writeInt(zaobo);
        dest.writeInt(loubo);
        dest.writeInt(zaoboAppearMostKm);
        dest.writeInt(zaoboAppearMostAe);
        dest.writeString(ec);
        dest.writeString(ecFilePath);
        dest.writeString(ecAbnormalKm);
        dest.writeString(climbTotal);
        dest.writeString(pictureUrls);
        dest.writeFloat(distance);
        dest.writeInt(ahr);
        dest.writeInt(aae);
        dest.writeString(latitudeLongitude);
        dest.writeString(ras);
        dest.writeInt(ra);
        dest.writeInt(maxhr);
        dest.writeInt(minhr);
        dest.writeInt(cadenceAverage);
        dest.writeInt(maxcadence);
        dest.writeInt(state);
        dest.writeInt(sportEvaluate);
        dest.writeString(sportEvaluateChoose);
        dest.writeString(feeling);
        // The boolean travels as one byte, 1 for true and 0 for false; the reader treats any
        // nonzero byte as true.
        dest.writeByte((byte) (isUpload ? 1 : 0));
        dest.writeInt(intervalstate);
        dest.writeInt(section);
        dest.writeString(sectionfortrendarr);
        dest.writeString(hrrecoveryarr);
        dest.writeString(allowance5);
        dest.writeInt(inuse);
    }

    /**
     * Android finds this public static CREATOR by name when unparceling; createFromParcel
     * delegates to the protected constructor, and newArray returns an array of nulls.
     */
    public static final Creator<SportData> CREATOR = new Creator<SportData>() {
        @Override
        public SportData createFromParcel(Parcel in) {
            return new SportData(in);
        }

        @Override
        public SportData[] newArray(int size) {
            return new SportData[size];
        }
    };

    /**
     * Prints the fields from id through aae and leaves open the brace it starts with;
     * toOtherString prints ras through allowance5 and ends with the closing brace. hr, ae, hrrc,
     * latitudeLongitude, isUpload and inuse appear in neither string.
     */
    @Override
    public String toString() {
        return "SportData{" +
                "id=" + id +
                ", timestamp=" + timestamp +
                ", time=" + time +
                ", weather='" + weather + '\'' +
                ", windSpeed='" + windSpeed + '\'' +
                ", temperature='" + temperature + '\'' +
                ", humidity='" + humidity + '\'' +
                ", calorie=" + calorie +
                ", cadence='" + cadence + '\'' +
                ", zaobo=" + zaobo +
                ", loubo=" + loubo +
                ", zaoboAppearMostKm=" + zaoboAppearMostKm +
                ", zaoboAppearMostAe=" + zaoboAppearMostAe +
                ", ec='" + ec + '\'' +
                ", ecFilePath='" + ecFilePath + '\'' +
                ", ecAbnormalKm='" + ecAbnormalKm + '\'' +
                ", climbTotal='" + climbTotal + '\'' +
                ", pictureUrls='" + pictureUrls + '\'' +
                ", distance=" + distance +
                ", ahr=" + ahr +
                ", aae=" + aae;
    }

    public String toOtherString() {
        return
                "ras" + ras +
                        ", ra=" + ra +
                        ", maxhr=" + maxhr +
                        ", minhr=" + minhr +
                        ", cadenceAverage=" + cadenceAverage +
                        ", maxcadence=" + maxcadence +
                        ", state=" + state +
                        ", sportEvaluate=" + sportEvaluate +
                        ", sportEvaluateChoose='" + sportEvaluateChoose + '\'' +
                        ", feeling='" + feeling + '\'' +
                        ", intervalstate=" + intervalstate +
                        ", section=" + section +
                        ", sectionfortrendarr='" + sectionfortrendarr + '\'' +
                        ", hrrecoveryarr='" + hrrecoveryarr + '\'' +
                        ", allowance5='" + allowance5 + '\'' +
                        '}';
    }

    /**
     * Mirrors writeToParcel step by step, so each read must stay at the same position as its
     * matching write.
     */
    protected SportData(Parcel in) {
        id = in.readInt();
        timestamp = in.readLong();
        time = in.readInt();
        weather = in.readString();
        windSpeed = in.readString();
        temperature = in.readString();
        humidity = in.readString();
        calorie = in.readFloat();
        cadence = in.readString();
        hr = in.readString();
        ae = in.readString();
        hrrc = in.readString();
        zaobo = in.readInt();
        loubo = in.readInt();
        zaoboAppearMostKm = in.readInt();
        zaoboAppearMostAe = in.readInt();
        ec = in.readString();
        ecFilePath = in.readString();
        ecAbnormalKm = in.readString();
        climbTotal = in.readString();
        pictureUrls = in.readString();
        distance = in.readFloat();
        ahr = in.readInt();
        aae = in.readInt();
        latitudeLongitude = in.readString();
        ras = in.readString();
        ra = in.readInt();
        maxhr = in.readInt();
        minhr = in.readInt();
        cadenceAverage = in.readInt();
        maxcadence = in.readInt();
        state = in.readInt();
        sportEvaluate = in.readInt();
        sportEvaluateChoose = in.readString();
        feeling = in.readString();
        isUpload = in.readByte() != 0;
        intervalstate = in.readInt();
        section = in.readInt();
        sectionfortrendarr = in.readString();
        hrrecoveryarr = in.readString();
        allowance5 = in.readString();
        inuse = in.readInt();
    }

    /**
     * Returns 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }
}
