/*
 * Groups a list of HistoryData records under one title. The constructor stores the list reference
 * it is given, so addHistoryRecord appends to the caller's own list. If the constructor received
 * null, addHistoryRecord throws NullPointerException.
 */
package com.alberia.marathon.entity;

import java.util.List;

public class HistoryEntity {

    private String title;
    private List<HistoryData> dataList;

    public HistoryEntity(String historyTitle, List<HistoryData> dataList) {
        this.title = historyTitle;
        this.dataList = dataList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<HistoryData> getDataList() {
        return dataList;
    }

    public void setDataList(List<HistoryData> dataList) {
        this.dataList = dataList;
    }

    public void addHistoryRecord(HistoryData historyData) {
        dataList.add(historyData);
    }

    @Override
    public String toString() {
        return "HistoryEntity{" +
                "title='" + title + '\'' +
                ", dataList=" + dataList +
                '}';
    }
}
