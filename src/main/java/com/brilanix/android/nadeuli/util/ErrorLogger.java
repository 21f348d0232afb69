/*
 * Logs an exception's message under the tag "Exception", prefixed with the calling method's file,
 * name and line taken from the current thread's stack trace.
 */
package com.brilanix.android.nadeuli.util;

import android.util.Log;

public abstract class ErrorLogger {

	public static void logException(Exception ex) {
		// element 2 is the caller of this method
		StackTraceElement element = Thread.currentThread().getStackTrace()[2];
		String methodName = element.getMethodName();
		Log.e("Exception", element.getFileName() + "/" + methodName
				+ "/" + element.getLineNumber() + " : " + ex.getMessage());
	}
}
