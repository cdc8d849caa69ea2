/*
 * Defines a Runnable base class that keeps its constructor arguments as an array. run delegates to
 * perform, so subclasses can override either method.
 */
package com.brilaro.PhotoMemes.sync;

/**
 * A unit of work posted on a Handler or run by an Executor, carrying the arguments it was
 * created with.
 */
public abstract class MyJob<T> implements Runnable {
	// Attributes
	public T[] args;

	// Constructor
	@SafeVarargs
	public MyJob(T... args) {
		// The varargs array is stored as given: no arguments give an empty array, and an explicit
		// null gives null.
		this.args = args;
	}

	// Methods
	/**
	 * Runs perform, for jobs that put their work there.
	 */
	public void run() {
		// Subclasses that override run bypass perform entirely.
		perform();
	}

	/**
	 * Does nothing by default, so a job that overrides neither method runs as a no-op.
	 */
	public void perform() {
	}

	public T getFirstArg() {
		// Returns null both for a null array and for an empty one; a job built with no arguments
		// therefore gives null.
		return (args == null || args.length == 0) ? null : args[0];
	}
}
