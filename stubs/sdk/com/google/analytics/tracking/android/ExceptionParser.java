// Stand-in for the Google Analytics SDK v2 (not served by any registry): the exception parser type
// its Tracker takes.
package com.google.analytics.tracking.android;

public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
