/*
 * Stand-in for MPAndroidChart: MPPointF, a mutable 2-D point with a small recycling pool.
 * Written from the project's callers (getPosition result handed back with recycleInstance,
 * marker offsets).
 */
package com.github.mikephil.charting.utils;

import java.util.ArrayDeque;

public class MPPointF {

    private static final int POOL_LIMIT = 32;
    private static final ArrayDeque<MPPointF> POOL = new ArrayDeque<>();

    public float x;
    public float y;

    public MPPointF() {
    }

    public MPPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** Takes a point from the pool (or a new one) set to (x, y). */
    public static MPPointF getInstance(float x, float y) {
        MPPointF p;
        synchronized (POOL) {
            p = POOL.pollFirst();
        }
        if (p == null) p = new MPPointF();
        p.x = x;
        p.y = y;
        return p;
    }

    /** Gives a point back to the pool; the caller must not use it afterwards. */
    public static void recycleInstance(MPPointF instance) {
        if (instance == null) return;
        synchronized (POOL) {
            if (POOL.size() < POOL_LIMIT && !POOL.contains(instance)) POOL.addFirst(instance);
        }
    }

    @Override
    public String toString() {
        return "MPPointF(" + x + ", " + y + ")";
    }
}
