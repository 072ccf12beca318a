package com.pelberix.sdk.utils;

import android.util.Log;

import db.g_2;
import db.l_2;

/** Simple logging/debugging utility. */
public final class Logger {
  public static final Companion Companion = new Companion(null);
  private static final String TAG = "MSV";

  public static final class Companion {
    private Companion() {}

    public Companion(g_2 marker) {
      this();
    }

    /**
     * Example: tag "Net", msg "down" gives "[Net] down".
     */
    private final String compose(String tag, String msg) {
      return '[' + tag + "] " + msg;
    }

    /**
     * The d overloads only check their arguments and compose nothing that is logged, so debug
     * output is never written.
     */
    public final void d(String msg) {
      l_2.e(msg, "msg");
    }

    public final void d(String tag, String msg) {
      l_2.e(tag, "tag");
      l_2.e(msg, "msg");
      compose(tag, msg);
    }

    public final void d(String tag, String msg, Throwable e) {
      l_2.e(tag, "tag");
      l_2.e(msg, "msg");
      l_2.e(e, "e");
      compose(tag, msg);
    }

    public final void d(String msg, Throwable e) {
      l_2.e(msg, "msg");
      l_2.e(e, "e");
    }

    public final void e(String msg) {
      l_2.e(msg, "msg");
      // Every level logs under the fixed tag "MSV"; the caller's tag becomes a bracket prefix in
      // the message instead.
      Log.e(Logger.TAG, msg);
    }

    public final void e(String tag, String msg) {
      l_2.e(tag, "tag");
      l_2.e(msg, "msg");
      Log.e(Logger.TAG, compose(tag, msg));
    }

    public final void e(String tag, String msg, Throwable e) {
      l_2.e(tag, "tag");
      l_2.e(msg, "msg");
      l_2.e(e, "e");
      Log.e(Logger.TAG, compose(tag, msg), e);
    }

    public final void e(String msg, Throwable e) {
      l_2.e(msg, "msg");
      l_2.e(e, "e");
      Log.e(Logger.TAG, msg, e);
    }

    public final void i(String msg) {
      l_2.e(msg, "msg");
      Log.i(Logger.TAG, msg);
    }

    public final void i(String tag, String msg) {
      l_2.e(tag, "tag");
      l_2.e(msg, "msg");
      Log.i(Logger.TAG, compose(tag, msg));
    }

    public final void w(String msg) {
      l_2.e(msg, "msg");
      Log.w(Logger.TAG, msg);
    }

    public final void w(String tag, String msg) {
      l_2.e(tag, "tag");
      l_2.e(msg, "msg");
      Log.w(Logger.TAG, compose(tag, msg));
    }
  }
}
