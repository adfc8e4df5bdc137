/*
 * Gates Android logcat output behind a compile-time switch and a per-tag filter, while always
 * forwarding errors to the analytics Tracker. A tag is either a Class, logged under its simple
 * name, or a Tag value, logged under its toString; both kinds are checked against the same active
 * and excluded sets that initialize fills.
 */
package com.dorvivik.common.util;

import com.dorvivik.common.analytics.Tracker;

import java.util.HashSet;

public class Log {
	
	/**
	 * As a constant false, it makes every logcat call below skip whatever the tag filter says;
	 * only the Tracker calls in the e methods still run.
	 */
	public static final boolean ENABLED = false;

	/**
	 * Implemented by enums such as TagCommon, whose name() comes from Enum, so implementers need
	 * only supply toString for the logcat label.
	 */
	public interface Tag {
		public String name();
	}
	
	/**
	 * A null set means no restriction: a null activeTags lets every tag through and a null
	 * excludedTags blocks none.
	 */
	private static HashSet<Object> activeTags;
	private static HashSet<Object> excludedTags;
	
	/**
	 * An empty array leaves the matching set as it was, so a later call cannot clear a filter set
	 * earlier; tags are matched by equals, so the array must hold the same Class objects or Tag
	 * values the log calls pass.
	 */
	public static void initialize(Object[] activeTagsP, Object[] excludedTagsP)
	{
		if(activeTagsP.length > 0){
			activeTags = new HashSet<Object>();
			for(Object t: activeTagsP)
				activeTags.add(t);
		}
		
		if(excludedTagsP.length > 0){
			excludedTags = new HashSet<Object>();
			for(Object t: excludedTagsP)
				excludedTags.add(t);
		}
	}
	
	private static boolean isActiveTag(Class<?> tag){
		// A tag passes only if it is in activeTags (when that set exists) and not in excludedTags,
		// so exclusion wins for a tag listed in both.
		return (activeTags == null || activeTags.contains(tag)) && 
				(excludedTags == null || !excludedTags.contains(tag));
	}
	
	private static boolean isActiveTag(Tag tag){
		return (activeTags == null || activeTags.contains(tag)) && 
				(excludedTags == null || !excludedTags.contains(tag));
	}
	
	/**
	 * Every e variant reports to Tracker before the ENABLED check, so errors are tracked even when
	 * nothing is printed.
	 */
	public static void e(Class<?> tag, String message) {
		Tracker.trackException(message, false);
		if(ENABLED && isActiveTag(tag))
			android.util.Log.e(tag.getSimpleName(), message);
	}
	public static void e(Tag tag, String message) {
		Tracker.trackException(message, false);
		if(ENABLED && isActiveTag(tag))
			android.util.Log.e(tag.toString(), message);
	}
	/**
	 * With a throwable, Tracker receives the current thread's name and the throwable rather than
	 * the message text.
	 */
	public static void e(Class<?> tag, String message, Throwable tr) {
		Tracker.trackException(Thread.currentThread().getName(), tr, false);
		if(ENABLED && isActiveTag(tag))
			android.util.Log.e(tag.getSimpleName(), message, tr);
	}
	public static void e(Tag tag, String message, Throwable tr) {
		Tracker.trackException(Thread.currentThread().getName(), tr, false);
		if(ENABLED && isActiveTag(tag))
			android.util.Log.e(tag.toString(), message, tr);
	}
	public static void w(Class<?> tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.w(tag.getSimpleName(), message);
	}
	public static void w(Tag tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.w(tag.toString(), message);
	}
	public static void w(Class<?> tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.w(tag.getSimpleName(), message, tr);
	}
	public static void w(Tag tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.w(tag.toString(), message, tr);
	}
	public static void d(Class<?> tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.d(tag.getSimpleName(), message);
	}
	public static void d(Tag tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.d(tag.toString(), message);
	}
	public static void d(Class<?> tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.d(tag.getSimpleName(), message, tr);
		
	}
	public static void d(Tag tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.d(tag.toString(), message, tr);
	}
	public static void i(Class<?> tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.i(tag.getSimpleName(), message);
	}
	public static void i(Tag tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.i(tag.toString(), message);
	}
	public static void i(Class<?> tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.i(tag.getSimpleName(), message, tr);
	}
	public static void i(Tag tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.i(tag.toString(), message, tr);
	}
	public static void v(Class<?> tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.v(tag.getSimpleName(), message);
	}
	public static void v(Tag tag, String message) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.v(tag.toString(), message);
	}
	public static void v(Class<?> tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.v(tag.getSimpleName(), message, tr);
	}
	public static void v(Tag tag, String message, Throwable tr) {
		if(ENABLED && isActiveTag(tag))
			android.util.Log.v(tag.toString(), message, tr);
	}
}
