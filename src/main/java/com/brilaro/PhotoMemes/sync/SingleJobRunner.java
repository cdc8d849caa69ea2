/*
 * Runs jobs one at a time, in submission order, on one background thread. Once shut down it
 * silently ignores new jobs; callers check isStopped and create a new runner.
 */
package com.brilaro.PhotoMemes.sync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SingleJobRunner {
	private final ExecutorService executor;

	public SingleJobRunner() {
		executor = Executors.newSingleThreadExecutor();
	}

	public void execute(Runnable job) {
		if (!executor.isShutdown() && !executor.isTerminated()) {
			executor.execute(job);
		}
	}

	/**
	 * With kill true, the running job is interrupted and queued jobs are dropped; with false,
	 * queued jobs still finish.
	 */
	public void shutdown(boolean kill) {
		if (!executor.isShutdown() && !executor.isTerminated()) {
			try {
				if (kill) executor.shutdownNow();
				else executor.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public boolean isStopped() {
		return executor == null || executor.isTerminated() || executor.isShutdown();
	}
}
