package com.jalroto.amsu_lib_ble2.util;

import com.jalroto.amsu_lib_ble2.constants.BleConstants;

/**
 * The ECG filter: a first-order high-pass at 0.5 Hz (takes out the DC offset and the slow baseline
 * drift of breathing and movement), then a first-order low-pass at 40 Hz (takes out muscle and
 * mains noise). Feed each raw sample through miniEcgFilterHp, then its result through
 * miniEcgFilterLp. The filter keeps state from sample to sample: Initfilter(sampleRate) sets it up
 * for a new stream. getInstance() is the instance EcgParseManager uses for files; a live stream
 * uses its own instance.
 */
public class EcgFilterUtil {
    public static final double HIGH_PASS_HZ = 0.5;
    public static final double LOW_PASS_HZ = 40;
    private static EcgFilterUtil mInstance;

    private double hpAlpha;
    private double lpAlpha;
    private boolean hpPrimed;
    private double hpLastIn;
    private double hpLastOut;
    private boolean lpPrimed;
    private double lpLastOut;

    public static synchronized EcgFilterUtil getInstance() {
        if (mInstance == null) {
            mInstance = new EcgFilterUtil();
        }
        return mInstance;
    }

    public EcgFilterUtil() {
        Initfilter(BleConstants.oneSecondFrame);
    }

    /** Sets the coefficients for sampleRate (samples per second) and forgets the previous stream. */
    public synchronized void Initfilter(int sampleRate) {
        double dt = 1.0 / (sampleRate > 0 ? sampleRate : 150);
        double rcHigh = 1 / (2 * Math.PI * HIGH_PASS_HZ);
        double rcLow = 1 / (2 * Math.PI * LOW_PASS_HZ);
        hpAlpha = rcHigh / (rcHigh + dt);
        lpAlpha = dt / (rcLow + dt);
        hpPrimed = false;
        lpPrimed = false;
    }

    /** High-pass: y[n] = a (y[n-1] + x[n] - x[n-1]). The first sample of a stream gives 0. */
    public synchronized int miniEcgFilterHp(short sample) {
        if (!hpPrimed) {
            hpPrimed = true;
            hpLastIn = sample;
            hpLastOut = 0;
            return 0;
        }
        hpLastOut = hpAlpha * (hpLastOut + sample - hpLastIn);
        hpLastIn = sample;
        return (int) Math.round(hpLastOut);
    }

    /** Low-pass: y[n] = y[n-1] + b (x[n] - y[n-1]). The first sample of a stream passes unchanged. */
    public synchronized int miniEcgFilterLp(int sample) {
        if (!lpPrimed) {
            lpPrimed = true;
            lpLastOut = sample;
        } else {
            lpLastOut += lpAlpha * (sample - lpLastOut);
        }
        return (int) Math.round(lpLastOut);
    }
}
