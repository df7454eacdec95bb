// Stand-in for the band maker's native ECG analysis (com.jalroto.ecgndk.EcgNewNDK, a JNI library in the real
// app). A small analysis in Java:
// 1. samples / gain = millivolts (gain = ADC counts per mV; <= 0 means the samples are mV already); a stretch
//    whose peak-to-peak is under 0.02 mV is no signal and has no beat;
// 2. QRS energy: 5-point derivative, squared, averaged over a 150 ms window;
// 3. beats: local maxima of the energy above an adaptive threshold (noise level + 0.25 x (signal level - noise
//    level), both levels tracked as running averages of the peaks taken and rejected); each beat is placed at
//    the steepest point of its QRS (largest squared derivative around the energy peak); beats are at least
//    250 ms apart (refractory period);
// 4. RR intervals against a running mean of the last 8 normal ones (seeded with the median RR): an RR shorter
//    than 80% of the mean followed by an RR longer than 105% of it (the compensatory pause) is a premature beat;
//    an RR longer than 1.8 times the mean is a missed beat (lb). Neither enters the mean.
package com.jalroto.ecgndk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EcgNewNDK {
    static final double MIN_PEAK_TO_PEAK_MV = 0.02;
    static final double REFRACTORY_S = 0.25;
    static final double WINDOW_S = 0.15;
    static final double PREMATURE_RATIO = 0.8, COMPENSATORY_RATIO = 1.05, MISSED_RATIO = 1.8;
    static final int MEAN_OF = 8;

    public static EcgNewEntity getEcgResult(double[] data, int len, int sampleRate, int gain) {
        int n = data == null ? 0 : Math.max(0, Math.min(len, data.length));
        if (n < 5 || sampleRate <= 0) {
            return new EcgNewEntity(0, 0, 0);
        }
        double scale = gain > 0 ? 1.0 / gain : 1.0;
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            min = Math.min(min, data[i]);
            max = Math.max(max, data[i]);
        }
        if ((max - min) * scale < MIN_PEAK_TO_PEAK_MV) {
            return new EcgNewEntity(0, 0, 0);
        }
        double[][] energy = energy(data, n, scale, sampleRate);
        List<Integer> beats = findBeats(energy[0], energy[1], sampleRate);
        return classify(beats, sampleRate);
    }

    /** Squared 5-point derivative (mV/s), sq, and its average over the 150 ms window ending at each sample, e. */
    static double[][] energy(double[] x, int n, double scale, int fs) {
        double[] sq = new double[n];
        for (int i = 2; i < n - 2; i++) {
            double d = (2 * x[i + 2] + x[i + 1] - x[i - 1] - 2 * x[i - 2]) * scale * fs / 10.0;
            sq[i] = d * d;
        }
        int w = window(fs);
        double[] e = new double[n];
        double sum = 0;
        for (int i = 0; i < n; i++) {
            sum += sq[i];
            if (i >= w) {
                sum -= sq[i - w];
            }
            e[i] = sum / w;
        }
        return new double[][]{sq, e};
    }

    static int window(int fs) {
        return Math.max(1, (int) Math.round(WINDOW_S * fs));
    }

    /** Sample indexes of the beats: the steepest point of each QRS. */
    static List<Integer> findBeats(double[] sq, double[] e, int fs) {
        int n = e.length, w = window(fs);
        int refractory = (int) Math.round(REFRACTORY_S * fs);
        // Signal level seeded from the strongest energy of the first 2 s, noise level from zero.
        double spk = 0, npk = 0;
        for (int i = 0; i < Math.min(n, 2 * fs); i++) {
            spk = Math.max(spk, e[i]);
        }
        spk *= 0.5;
        List<Integer> beats = new ArrayList<>();
        int last = -refractory;
        for (int i = 1; i < n - 1; i++) {
            if (!(e[i] > e[i - 1] && e[i] >= e[i + 1]) || i - last < refractory) {
                continue;
            }
            if (e[i] <= npk + 0.25 * (spk - npk)) {
                npk = 0.125 * e[i] + 0.875 * npk;
                continue;
            }
            // The QRS lies in the window behind this energy peak (or just ahead of it): take its steepest point.
            int beat = Math.max(0, i - w);
            for (int j = beat; j < Math.min(n, i + w / 2); j++) {
                if (sq[j] > sq[beat]) {
                    beat = j;
                }
            }
            if (beat - last < refractory) {
                continue;
            }
            beats.add(beat);
            last = beat;
            spk = 0.125 * e[i] + 0.875 * spk;
        }
        return beats;
    }

    static EcgNewEntity classify(List<Integer> beats, int fs) {
        int count = beats.size();
        if (count < 3) {
            return new EcgNewEntity(count, 0, 0);
        }
        double[] rr = new double[count - 1];
        for (int i = 1; i < count; i++) {
            rr[i - 1] = (double) (beats.get(i) - beats.get(i - 1)) / fs;
        }
        double[] sorted = rr.clone();
        Arrays.sort(sorted);
        double median = sorted[sorted.length / 2];
        double[] recent = new double[MEAN_OF];
        int recentCount = 0;
        double mean = median;
        int premature = 0, missed = 0;
        for (int i = 0; i < rr.length; i++) {
            if (rr[i] < PREMATURE_RATIO * mean && i + 1 < rr.length && rr[i + 1] > COMPENSATORY_RATIO * mean) {
                premature++;
                i++; // the compensatory pause belongs to the early beat
                continue;
            }
            if (rr[i] > MISSED_RATIO * mean) {
                missed++;
                continue;
            }
            if (rr[i] < PREMATURE_RATIO * mean) {
                continue; // early without a pause: not counted, not normal
            }
            recent[recentCount % MEAN_OF] = rr[i];
            recentCount++;
            double sum = 0;
            int k = Math.min(recentCount, MEAN_OF);
            for (int j = 0; j < k; j++) {
                sum += recent[j];
            }
            mean = sum / k;
        }
        return new EcgNewEntity(count, premature, missed);
    }
}
