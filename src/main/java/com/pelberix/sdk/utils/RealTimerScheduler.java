/*
 * Runs a task on a java.util.Timer and keeps at most one Timer alive. Each schedule call cancels
 * the previous Timer before starting a new one, and cancel drops it.
 */
package com.pelberix.sdk.utils;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.util.Timer;
import java.util.TimerTask;

import kotlin.Unit;

/** Default implementation. */
public final class RealTimerScheduler implements ITimerScheduler {
  private Timer timer;

  @Override
  public void cancel() {
    Timer timer = this.timer;
    if (timer != null) {
      timer.cancel();
    }
    this.timer = null;
  }

  @Override
  public boolean isScheduled() {
    return timer != null;
  }

  @Override
  public void schedule(long delayMs, long periodMs, Function0<Unit> task) {
    Intrinsics.checkNotNullParameter(task, "task");
    Timer timer = this.timer;
    if (timer != null) {
      timer.cancel();
    }
    Timer nt = new Timer();
    // A period of 0 gives a single run after delayMs; any other period repeats with a fixed delay,
    // e.g. delay 1000 and period 5000 run at about 1 s, 6 s and 11 s.
    if (periodMs == 0) {
      nt.schedule(
          new TimerTask() {
            @Override
            public void run() {
              task.invoke();
            }
          },
          delayMs);
    } else {
      nt.schedule(
          new TimerTask() {
            @Override
            public void run() {
              task.invoke();
            }
          },
          delayMs,
          periodMs);
    }

    this.timer = nt;
  }
}
