/*
 * Measures elapsed time with System.nanoTime, reports it in a chosen TimeUnit, and keeps a list of
 * recorded laps. A shared ReentrantLock guards every field, so start, stop, elapsed and the lap
 * methods can be called from different threads. restart relies on the lock being reentrant so that
 * it can call stop and start while holding it.
 */
package com.pelberix.sdk.utils;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.collections.CollectionsKt;

/**
 * Provides one way to measure time.
 */
public final class Stopwatch {
    private final List<Long> laps;
    private final ReentrantLock lock;
    private final TimeUnit resolution;
    private boolean running;
    private long startTime;
    private long stopTime;

    public Stopwatch() {
        // The default resolution is seconds, so intervals under one second read as 0.
        this(TimeUnit.SECONDS);
    }

    public Stopwatch(TimeUnit resolution) {
        Intrinsics.checkNotNullParameter(resolution, "resolution");
        this.resolution = resolution;
        this.lock = new ReentrantLock();
        this.laps = new ArrayList<>();
    }

    public final void clearLaps() {
        Lock lock = this.lock;
        lock.lock();
        try {
            this.laps.clear();
        } finally {
            lock.unlock();
        }
    }

    public final long elapsed() {
        Lock lock = this.lock;
        lock.lock();
        try {
            // While running, the end is the current time; otherwise it is the last stop time. The
            // conversion truncates, e.g. 2,500,000,000 ns at SECONDS gives 2. Before any start
            // both times are 0, giving 0.
            return this.resolution.convert((this.running ? System.nanoTime() : this.stopTime) - this.startTime, TimeUnit.NANOSECONDS);
        } finally {
            lock.unlock();
        }
    }

    public final long lap() {
        long elapsed = elapsed();
        Lock lock = this.lock;
        lock.lock();
        try {
            // Zero results, such as a lap under one second at seconds resolution, are returned but
            // not recorded.
            if (elapsed > 0) {
                this.laps.add(elapsed);
            }
            return elapsed;
        } finally {
            lock.unlock();
        }
    }

    public final void reset() {
        Lock lock = this.lock;
        lock.lock();
        try {
            // Laps are not cleared here; clearLaps does that separately.
            this.startTime = 0;
            this.stopTime = 0;
            this.running = false;
        } finally {
            lock.unlock();
        }
    }

    public final void restart() {
        Lock lock = this.lock;
        lock.lock();
        try {
            stop();
            start();
        } finally {
            lock.unlock();
        }
    }

    public final void start() {
        Lock lock = this.lock;
        lock.lock();
        try {
            this.startTime = System.nanoTime();
            this.running = true;
        } finally {
            lock.unlock();
        }
    }

    public final void stop() {
        Lock lock = this.lock;
        lock.lock();
        try {
            this.stopTime = System.nanoTime();
            this.running = false;
        } finally {
            lock.unlock();
        }
    }

    public final long sumLaps() {
        Lock lock = this.lock;
        lock.lock();
        try {
            return CollectionsKt.sumOfLong(this.laps);
        } finally {
            lock.unlock();
        }
    }
}
