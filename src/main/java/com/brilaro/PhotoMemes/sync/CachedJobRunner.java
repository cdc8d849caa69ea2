/*
 * Wraps a cached thread pool that runs jobs concurrently on threads created as needed. execute and
 * shutdown check the pool state first, so after shutdown new jobs are dropped instead of raising
 * an exception.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CachedJobRunner {
	private final ExecutorService executor;

	public CachedJobRunner() {
		executor = Executors.newCachedThreadPool();
	}

	public static CachedJobRunner createDefault() {
		return new CachedJobRunner();
	}

	public ExecutorService getExecutor() {
		return executor;
	}

	public void execute(Runnable job) {
		if (!executor.isShutdown() && !executor.isTerminated()) {
			executor.execute(job);
		}
	}

	public void shutdown() {
		if (!executor.isShutdown() && !executor.isTerminated()) {
			// shutdownNow interrupts running jobs and discards queued ones.
			executor.shutdownNow();
		}
	}

	public boolean isStopped() {
		return executor == null || executor.isTerminated() || executor.isShutdown();
	}
}
