/*
 * Builds the short exception text that the analytics tracker reports in place of a full stack
 * trace. getDescription walks to the deepest cause, names its class, and adds the location chosen
 * by getBestFrame and the thread name. The packages list decides which frame counts; it is filled
 * once in the constructor, with the app's own package first.
 */
package com.dorvivik.common.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Describes a caught exception for the tracker by its root cause and the first stack frame that
 * lies in the app or in one of the given packages, e.g.
 * "IllegalStateException (@GameCDP:initPage:212) {main}".
 */
public class ExceptionParser implements com.google.analytics.tracking.android.ExceptionParser {

	private final ArrayList<String> packages = new ArrayList<String>();

	public ExceptionParser(Context context, Collection<String> packages) {
		this.packages.add(context.getPackageName());
		this.packages.addAll(packages);
	}

	@Override
	public String getDescription(String threadName, Throwable t) {
		Throwable cause = t;
		// Stops at a throwable that names itself as its cause, so such a chain does not loop
		// forever.
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
		StackTraceElement frame = getBestFrame(cause.getStackTrace());
		if (frame != null) {
			String className = frame.getClassName();
			// lastIndexOf gives -1 for a class with no package, so the +1 keeps the whole name;
			// nested classes keep their $ part, e.g. Outer$Inner.
			description.append(" (@").append(className.substring(className.lastIndexOf('.') + 1))
					.append(':').append(frame.getMethodName()).append(':').append(frame.getLineNumber()).append(')');
		}
		if (threadName != null) {
			description.append(" {").append(threadName).append('}');
		}
		return description.toString();
	}

	/**
	 * The first frame in one of the packages, else the top frame, else null.
	 */
	private StackTraceElement getBestFrame(StackTraceElement[] frames) {
		for (StackTraceElement frame : frames) {
			for (String pkg : packages) {
				if (frame.getClassName().startsWith(pkg)) {
					return frame;
				}
			}
		}
		return frames.length > 0 ? frames[0] : null;
	}
}
