package com.pelberix.sdk.utils;

import kotlin.jvm.functions.Function0;

import kotlin.Unit;

/** Provides a scheduling mechanism. */
public interface ITimerScheduler {
  /**
   * Cancels the timer.
   *
   * <p>May be called multiple times.
   */
  void cancel();

  /** Whether the scheduler is currently active. */
  boolean isScheduled();

  /**
   * Schedules an action.
   *
   * <p>Only one task is processed at a time. Subsequent calls should cancel the previous task.
   *
   * @param delayMs The time from now to delay execution.
   * @param periodMs The time delay between successive task executions. Use 0 for no repeat.
   * @param task Function to execute.
   */
  void schedule(long delayMs, long periodMs, Function0<Unit> task);
}
