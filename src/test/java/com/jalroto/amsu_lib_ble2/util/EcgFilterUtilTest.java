package com.jalroto.amsu_lib_ble2.util;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EcgFilterUtilTest {
    private static final int FS = 150;

    /** Largest |output| over [from, to) seconds of the filtered signal. */
    private interface Signal {
        double at(double t);
    }

    private static double peak(Signal s, double from, double to) {
        EcgFilterUtil f = new EcgFilterUtil();
        f.Initfilter(FS);
        double peak = 0;
        for (int n = 0; n < to * FS; n++) {
            double t = n / (double) FS;
            int y = f.miniEcgFilterLp(f.miniEcgFilterHp((short) Math.round(s.at(t))));
            if (t >= from) {
                peak = Math.max(peak, Math.abs(y));
            }
        }
        return peak;
    }

    /** A 1.2 Hz wave (a heartbeat's rate) keeps its size. */
    @Test
    public void slowWavePasses() {
        double peak = peak(new Signal() {
            public double at(double t) {
                return 1000 * Math.sin(2 * Math.PI * 1.2 * t);
            }
        }, 5, 15);
        assertTrue("peak " + peak, peak > 850 && peak < 1010);
    }

    /** A DC offset appearing mid-stream and a 0.05 Hz drift are taken out. */
    @Test
    public void offsetAndDriftAreRemoved() {
        double peak = peak(new Signal() {
            public double at(double t) {
                return (t >= 1 ? 3000 : 0) + 2000 * Math.sin(2 * Math.PI * 0.05 * t);
            }
        }, 8, 48);
        assertTrue("residue " + peak, peak < 300);
    }
}
