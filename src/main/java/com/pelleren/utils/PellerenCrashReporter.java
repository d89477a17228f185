package com.pelleren.utils;

import java.lang.Thread.UncaughtExceptionHandler;

import android.content.Context;

import com.pelleren.interfaces.PellerenCallback;

/**
 * Catches uncaught exceptions in place of the default handler and forwards them to the callback
 */
public class PellerenCrashReporter implements UncaughtExceptionHandler {
	
	private static PellerenCrashReporter sInstance;
	private UncaughtExceptionHandler previousHandler;
	private PellerenCallback callback;
	
	public synchronized static PellerenCrashReporter getInstance() {
		if (sInstance == null) {
			sInstance = new PellerenCrashReporter();
		}
		return sInstance;
	}
	
	public synchronized void init(Context context, PellerenCallback callback) {
		this.callback = callback;
		UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		if (current != this) {
			previousHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	public void uncaughtException(Thread thread, Throwable throwable) {
		callback.submitLogs(previousHandler, thread, throwable);
	}
}
