/*
 * Writes log lines to Android's log under the fixed tag "MSV" and puts an optional caller tag into
 * the message text itself. Kotlin callers reach the Companion instance directly, while Java
 * callers can use the static forwards. The error, info and warning overloads go to Log.e, Log.i
 * and Log.w.
 */
package com.pelberix.sdk.utils;

import android.util.Log;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/** Simple logging/debugging utility. */
public final class Logger {
  /**
   * Single shared instance that the static methods delegate to.
   */
  public static final Companion Companion = new Companion(null);
  /**
   * Every Log call uses this tag, so the per-call tag is only visible inside the message text.
   */
  private static final String TAG = "MSV";

  /** Static forms of the Companion overloads that Kotlin callers use; each hands on to Companion. */
  public static void d(String tag, String msg) {
    Companion.d(tag, msg);
  }

  public static void d(String tag, String msg, Throwable e) {
    Companion.d(tag, msg, e);
  }

  public static void e(String tag, String msg) {
    Companion.e(tag, msg);
  }

  public static void e(String tag, String msg, Throwable e) {
    Companion.e(tag, msg, e);
  }

  public static void w(String tag, String msg) {
    Companion.w(tag, msg);
  }

  public static final class Companion {
    private Companion() {}

    /**
     * Constructor taking the Kotlin default marker; it just runs the private one, so the Companion
     * field can be built from outside the nested class.
     */
    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * For example tag "Net" and msg "down" yield "[Net] down".
     */
    private final String compose(String tag, String msg) {
      return '[' + tag + "] " + msg;
    }

    public final void d(String msg) {
      Intrinsics.checkNotNullParameter(msg, "msg");
    }

    public final void d(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      compose(tag, msg);
    }

    public final void d(String tag, String msg, Throwable e) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      Intrinsics.checkNotNullParameter(e, "e");
      compose(tag, msg);
    }

    public final void d(String msg, Throwable e) {
      Intrinsics.checkNotNullParameter(msg, "msg");
      Intrinsics.checkNotNullParameter(e, "e");
    }

    public final void e(String msg) {
      Intrinsics.checkNotNullParameter(msg, "msg");
      Log.e(Logger.TAG, msg);
    }

    public final void e(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      Log.e(Logger.TAG, compose(tag, msg));
    }

    /**
     * The throwable is passed on to Log.e, which appends its stack trace to the entry.
     */
    public final void e(String tag, String msg, Throwable e) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      Intrinsics.checkNotNullParameter(e, "e");
      Log.e(Logger.TAG, compose(tag, msg), e);
    }

    /**
     * Without a caller tag the message goes out unprefixed.
     */
    public final void e(String msg, Throwable e) {
      Intrinsics.checkNotNullParameter(msg, "msg");
      Intrinsics.checkNotNullParameter(e, "e");
      Log.e(Logger.TAG, msg, e);
    }

    public final void i(String msg) {
      Intrinsics.checkNotNullParameter(msg, "msg");
      Log.i(Logger.TAG, msg);
    }

    public final void i(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      Log.i(Logger.TAG, compose(tag, msg));
    }

    public final void w(String msg) {
      Intrinsics.checkNotNullParameter(msg, "msg");
      Log.w(Logger.TAG, msg);
    }

    /**
     * Warnings with a caller tag get the same "[tag] " prefix as errors and info.
     */
    public final void w(String tag, String msg) {
      Intrinsics.checkNotNullParameter(tag, "tag");
      Intrinsics.checkNotNullParameter(msg, "msg");
      Log.w(Logger.TAG, compose(tag, msg));
    }
  }
}
