/*
 * Works out which heartbeat to report for a tag by asking HeartBeatInfoStorage two questions at
 * one shared timestamp and folding the two answers into a single HeartBeat value. The component
 * factory builds an instance from the application Context. The storage comes through a Lazy
 * provider, so HeartBeatInfoStorage.getInstance first runs on the first getHeartBeatCode call, not
 * at construction.
 */
package com.google.firebase.heartbeatinfo;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.Dependency;
import com.google.firebase.components.Lazy;
import com.google.firebase.inject.Provider;

import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultHeartBeatInfo implements HeartBeatInfo {

  private static final ThreadFactory THREAD_FACTORY = r -> new Thread(r, "heartbeat-information-executor");

  private final Executor backgroundExecutor;
  private Provider<HeartBeatInfoStorage> storageProvider;

  /**
   * The executor has no core threads, at most one worker that ends after 30 seconds idle, and an
   * unbounded queue, so queued tasks run one at a time in submission order.
   */
  private DefaultHeartBeatInfo(final Context applicationContext, Set<HeartBeatConsumer> consumers) {
    this(
        new Lazy<>(() -> HeartBeatInfoStorage.getInstance(applicationContext)),
        consumers,
        new ThreadPoolExecutor(
            0,
            1,
            30L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            THREAD_FACTORY));
  }

  DefaultHeartBeatInfo(Provider<HeartBeatInfoStorage> storageProvider, Set<HeartBeatConsumer> consumers, Executor executor) {
    this.storageProvider = storageProvider;
    this.backgroundExecutor = executor;
  }

  /**
   * Registers under HeartBeatInfo, needing a Context and the set of HeartBeatConsumer; the factory
   * passes both from the container to the private constructor.
   */
  public static Component<HeartBeatInfo> component() {
    return Component
            .builder(HeartBeatInfo.class)
            .add(Dependency.required(Context.class))
            .add(Dependency.setOf(HeartBeatConsumer.class))
            .factory(
                    container -> new DefaultHeartBeatInfo(container.get(Context.class), container.setOf(HeartBeatConsumer.class)))
            .build();
  }

  @Override
  public HeartBeat getHeartBeatCode(String heartBeatTag) {
    // Read once so both storage checks judge against the same instant.
    long currentTime = System.currentTimeMillis();
    boolean shouldSendSdkBeat =
        storageProvider.get().shouldSendSdkHeartBeat(heartBeatTag, currentTime);
    boolean shouldSendGlobalBeat =
        storageProvider.get().shouldSendGlobalHeartBeat(currentTime);
    // The two flags map to four results: both true gives COMBINED, only global gives GLOBAL, only
    // the SDK check gives SDK, neither gives NONE.
    if (shouldSendGlobalBeat && shouldSendSdkBeat) {
      return HeartBeat.COMBINED;
    } else if (shouldSendGlobalBeat) {
      return HeartBeat.GLOBAL;
    } else if (shouldSendSdkBeat) {
      return HeartBeat.SDK;
    } else {
      return HeartBeat.NONE;
    }
  }
}
