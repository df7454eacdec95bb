package com.jalroto.amsu_lib_ble2.entity;

/**
 * One heart-rate frame of the band (once a second): heart rate (beats/min), stride (cadence,
 * steps/min), and the steps counted over the last `time` seconds (time is 0 in the frames that
 * carry no step count).
 */
public class SynthesizeEntity {
    public int hr;
    public int stride;
    public int step;
    public int time;

    public SynthesizeEntity(int hr, int stride, int step, int time) {
        this.hr = hr;
        this.stride = stride;
        this.step = step;
        this.time = time;
    }

    @Override
    public String toString() {
        return "SynthesizeEntity{hr=" + hr + ", stride=" + stride + ", step=" + step + ", time=" + time + '}';
    }
}
