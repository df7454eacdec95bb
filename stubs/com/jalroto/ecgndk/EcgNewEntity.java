// Stand-in for the band maker's native ECG analysis result (com.jalroto.ecgndk.EcgNewEntity), as EcgNewNDK
// fills it: the beats found in a stretch of ECG, the premature (early) beats among them, and lb, the missed
// beats (漏搏): RR pauses longer than 1.8 times the running mean RR. The app adds lb to its missed-beat totals
// (SportData.loubo).
package com.jalroto.ecgndk;

public class EcgNewEntity {
    /** Missed beats (漏搏): count of RR intervals longer than 1.8 times the running mean RR. */
    public int lb;
    private int runTotal;
    private int zaoBoTotal;

    EcgNewEntity(int runTotal, int zaoBoTotal, int lb) {
        this.runTotal = runTotal;
        this.zaoBoTotal = zaoBoTotal;
        this.lb = lb;
    }

    /** Beats (R peaks) found. */
    public int getRunTotal() {
        return runTotal;
    }

    /** Premature (early) beats (早搏). */
    public int getZaoBoTotal() {
        return zaoBoTotal;
    }
}
