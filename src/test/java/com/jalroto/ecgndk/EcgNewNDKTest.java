package com.jalroto.ecgndk;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** The run screens analyse a band's ECG at 150 samples/s with 9830 counts per mV (BleConstants). */
public class EcgNewNDKTest {
    private static final int FS = 150, GAIN = 9830;

    /** 10 s of PQRST beats at the given times (s), with baseline wander and noise, in ADC counts. */
    private static double[] ecg(double... beats) {
        double[] x = new double[10 * FS];
        Random noise = new Random(7);
        for (int i = 0; i < x.length; i++) {
            double t = (double) i / FS, mv = 0.1 * Math.sin(2 * Math.PI * 0.3 * t) + 0.02 * noise.nextGaussian();
            for (double b : beats) {
                mv += wave(t - b, -0.2, 0.025, 0.15) + wave(t - b, -0.03, 0.01, -0.1) + wave(t - b, 0, 0.012, 1.2)
                        + wave(t - b, 0.03, 0.01, -0.25) + wave(t - b, 0.3, 0.05, 0.3);
            }
            x[i] = Math.round(mv * GAIN);
        }
        return x;
    }

    private static double wave(double t, double at, double width, double mv) {
        return mv * Math.exp(-(t - at) * (t - at) / (2 * width * width));
    }

    @Test
    public void countsBeatsEarlyBeatsAndPauses() {
        double[] regular = ecg(0.5, 1.5, 2.5, 3.5, 4.5, 5.5, 6.5, 7.5, 8.5, 9.5);
        EcgNewEntity r = EcgNewNDK.getEcgResult(regular, regular.length, FS, GAIN);
        assertEquals(10, r.getRunTotal());
        assertEquals(0, r.getZaoBoTotal());
        assertEquals(0, r.lb);

        // The sixth beat comes 0.4 s after the fifth and is followed by a compensatory pause.
        double[] early = ecg(0.5, 1.5, 2.5, 3.5, 4.5, 4.9, 6.5, 7.5, 8.5, 9.5);
        EcgNewEntity e = EcgNewNDK.getEcgResult(early, early.length, FS, GAIN);
        assertEquals(10, e.getRunTotal());
        assertEquals(1, e.getZaoBoTotal());
        assertEquals(0, e.lb);

        // A dropped beat leaves a 2 s pause: a missed beat (漏搏).
        double[] missed = ecg(0.5, 1.5, 2.5, 3.5, 4.5, 6.5, 7.5, 8.5, 9.5);
        EcgNewEntity m = EcgNewNDK.getEcgResult(missed, missed.length, FS, GAIN);
        assertEquals(9, m.getRunTotal());
        assertEquals(0, m.getZaoBoTotal());
        assertEquals(1, m.lb);
    }

    @Test
    public void flatLineHasNoBeat() {
        double[] flat = new double[10 * FS];
        assertEquals(0, EcgNewNDK.getEcgResult(flat, flat.length, FS, GAIN).getRunTotal());
    }
}
