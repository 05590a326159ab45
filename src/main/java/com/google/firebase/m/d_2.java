package com.google.firebase.m;

import android.content.Context;

import com.google.firebase.components.n;
import com.google.firebase.components.u;
import com.google.firebase.components.z;
import com.google.firebase.n.b;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class d_2 implements f_2 {

  private static final ThreadFactory c = r -> new Thread(r, "heartbeat-information-executor");

  private final Executor b;
  private b<g_2> a;

  private d_2(final Context applicationContext, Set<e_2> heartBeatRegistrars) {
    // Core size 0 and max 1 with an unbounded queue: at most one thread runs tasks, one at a time,
    // and it ends after 30 s idle.
    this(
        new z(() -> g_2.a(applicationContext)),
        heartBeatRegistrars,
        new ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            c));
  }

  d_2(b<g_2> heartBeatController, Set<e_2> heartBeatRegistrars, Executor executor) {
    this.a = heartBeatController;
    this.b = executor;
  }

  public static n<f_2> b() {
    return n
            .a(f_2.class)
            .b(u.i(Context.class))
            .b(u.j(e_2.class))
            .e(
                    container -> new d_2(container.a(Context.class), container.b(e_2.class)))
            .c();
  }

  @Override
  public f_2.a_2 a(String heartBeatTag) {
    // One timestamp serves both checks, so the SDK and global decisions use the same instant.
    long currentTime = System.currentTimeMillis();
    // Both checks always run, even when the first returns false.
    boolean shouldSendSdkBeat =
        a.get().d(heartBeatTag, currentTime);
    boolean shouldSendGlobalBeat =
        a.get().c(currentTime);
    if (shouldSendGlobalBeat && shouldSendSdkBeat) {
      return f_2.a_2.COMBINED;
    } else if (shouldSendGlobalBeat) {
      return f_2.a_2.GLOBAL;
    } else if (shouldSendSdkBeat) {
      return f_2.a_2.SDK;
    } else {
      return f_2.a_2.NONE;
    }
  }
}
