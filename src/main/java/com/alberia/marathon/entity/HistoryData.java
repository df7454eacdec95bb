package com.alberia.marathon.entity;

public class HistoryData implements Comparable<HistoryData>{
    /**
     * 一天的数据list
     */
    public long timestamp; //时间戳

    public float distance; //距离 米
    public int time; //时间  单位：秒
    public float calorie; //卡路里 KCal
    public int section; // 0跑步  1 徒步  2 骑行
    public int state; //0 训练中   1 完成   3、5 未运动完成
    public int intervalState;//intervalstate=0 匀速模式  输出   intervalstate=1 间歇模式    输出
    public int id; //肯定有
    public String uid;
    public int AHR;//平均心率
    public int AAE;//平均AE
    public String newComments;//新评论
    public int showEc;

    /**
     * 本地自己添加
     * 未必都有值
     */
    public String groupTitle;
    public boolean isSelected;

    /**
     * The only constructor sets groupTitle; every other field starts at 0, false or null.
     */
    public HistoryData(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    /**
     * Orders records by timestamp, oldest first. Explicit comparisons avoid the overflow that
     * casting a long difference to int would cause. Equal timestamps compare as 0.
     */
    @Override
    public int compareTo(HistoryData o) {
        if (timestamp < o.timestamp)
            return -1;
        else if (timestamp == o.timestamp)
            return 0;
        else
            return 1;
    }
}
