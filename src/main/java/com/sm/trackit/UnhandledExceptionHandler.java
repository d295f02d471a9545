/*
 * Installs a handler on the given thread. When the thread dies from an exception, the handler
 * passes the thread's name and the exception's text to ErrorLogger.AddError with the number 99.
 */
package com.sm.trackit;

/**
 * Logs an exception that ends a worker thread instead of losing it.
 */
public class UnhandledExceptionHandler {
	public static void setUnhandledException(Thread thread) {
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
				ErrorLogger.AddError("Unhandled in " + t.getName() + ": " + e, 99);
			}
		});
	}
}
