package com.ralnoro.mkt.mobile.sdk.tasks;

/**
 * A unit of the collector's work: SASCollectorExecutor runs only these.
 */
public abstract class BaseSASCollectorTask implements Runnable {
}
