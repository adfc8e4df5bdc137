// Stand-in for the Google Analytics SDK v2 tracker (not served by any registry). It sends nothing:
// each hit is logged and kept in HITS, in order, so a run shows what the app reported.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    public static final List<String> HITS = new CopyOnWriteArrayList<String>();

    private ExceptionParser exceptionParser;
    private boolean startSession;

    void hit(String hit) {
        if (startSession) {
            startSession = false;
            // The session start is stored as a separate entry in HITS, ahead of the hit; the
            // library instead marks that next hit itself as starting a session.
            hit("session start");
        }
        HITS.add(hit);
        Log.i("GAv2", hit);
    }

    public void setExceptionParser(ExceptionParser parser) {
        exceptionParser = parser;
    }

    /** The next hit starts a new session. */
    public void setStartSession(boolean start) {
        startSession = start;
    }

    public void trackView(String screen) {
        hit("view " + screen);
    }

    public void trackEvent(String category, String action, String label, Long value) {
        hit("event " + category + "/" + action + "/" + label + (value == null ? "" : "/" + value));
    }

    public void trackException(String description, boolean fatal) {
        hit("exception " + description + (fatal ? " fatal" : ""));
    }

    public void trackException(String threadName, Throwable exception, boolean fatal) {
        trackException(exceptionParser != null ? exceptionParser.getDescription(threadName, exception)
                : exception.getClass().getName(), fatal);
    }

    public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
        hit("timing " + category + "/" + name + "/" + label + "/" + intervalInMilliseconds);
    }

    public void trackSocial(String network, String action, String target) {
        hit("social " + network + "/" + action + "/" + target);
    }
}
