package com.pelleren.interfaces;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * Receives the uncaught exceptions that {@link com.pelleren.utils.PellerenCrashReporter} catches
 */
public interface PellerenCallback {
	
	/**
	 * @param handler the handler that was installed before, to hand the exception on to
	 * @param thread
	 * @param throwable
	 */
	void submitLogs(UncaughtExceptionHandler handler, Thread thread, Throwable throwable);
}
