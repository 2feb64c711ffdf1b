/*
 * Java agent entry point that starts a background daemon thread which repeatedly forces garbage
 * collection. Each setting comes from an environment variable if non-empty, else a system
 * property, else a default. The thread sleeps an initial delay, runs a burst of collections two
 * seconds apart, then one collection per interval forever.
 */
package com.garrinia.gcagent;

import java.lang.instrument.Instrumentation;

public class GcAgent {

  public static void premain(String args, Instrumentation instrumentation) {
    // With nothing set, the count is 2, so the first cycle calls System.gc() twice; a non-numeric
    // value throws here, before the thread starts.
    int initialGcCount = Integer.valueOf(getFirstAvailable(
        System.getenv("GCAGENT_GC_INITIAL_COUNT"),
        System.getProperty("gcAgent.gcInitialCount"),
        "2"));

    long initialDelayS = Long.valueOf(getFirstAvailable(
        System.getenv("GCAGENT_GC_INITIAL_DELAY_S"),
        System.getProperty("gcAgent.gcInitialDelayS"),
        "45"));

    long intervalS = Long.valueOf(getFirstAvailable(
        System.getenv("GCAGENT_GC_INTERVAL_S"),
        System.getProperty("gcAgent.gcIntervalS"),
        "180"));

    boolean debug = Boolean.valueOf(getFirstAvailable(
        System.getenv("GCAGENT_DEBUG"),
        System.getProperty("gcAgent.debug"),
        "false"));

    if(debug) {
      System.out.println("GcAgent: Initializing full gc agent with initial delay of " + initialDelayS + " and interval of " + intervalS + " sec.");
    }

    Thread thread = new Thread(() -> {
      boolean initialGc = true;

      try {
        Thread.sleep(initialDelayS * 1000);

        //noinspection InfiniteLoopStatement
        while(true) {
          // Only the first cycle uses the burst count; zero or less skips that cycle's
          // collections.
          int cnt = initialGc ? initialGcCount : 1;
          for(int i = 0; i < cnt; i++) {
            if(i > 0) {
              Thread.sleep(2000);
            }

            long start = System.currentTimeMillis();
            if(debug)
              System.out.println("GcAgent: Doing full gc.");

            System.gc();

            if(debug) {
              System.out.println("GcAgent: Full gc finished in " + (System.currentTimeMillis() - start) + " ms.");
            }
          }

          initialGc = false;
          Thread.sleep(intervalS * 1000);
        }
      } catch (Exception e) {
        // Any exception, including interruption, ends the thread and all later collections.
        e.printStackTrace();
      }
    });
    // Daemon, so this thread never keeps the JVM alive.
    thread.setDaemon(true);
    thread.start();
  }

  private static String getFirstAvailable(String... strings) {
    for(String st : strings) {
      // Empty strings count as absent, so an empty environment variable falls through to the
      // property.
      if(st != null && st.length() > 0) {
        return st;
      }
    }
    return null;
  }

}
