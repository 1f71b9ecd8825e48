/*
 * Forwards app logging and crash reporting to Crashlytics through static helpers. init starts
 * Crashlytics, and setUser attaches the user's email and full name to later reports. The info,
 * error and debug helpers all go through log, which drops empty messages and uses this class's tag
 * when none is given; exceptions go to logException instead.
 */
package com.lanrenix.util.crash;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dratetia.api.data.User;
import com.dratetia.api.util.LogUtils;

public class CrashMonitor {
	private static final String TAG = LogUtils.makeLogTag(CrashMonitor.class);
	
	private static final boolean ALLOW_DEBUG = false;
	
	public static void init(Context context, boolean debug) {
		Crashlytics.start(context);
	}
	
	public static void setUser(User user) {
		if(user != null) {
			String email = user.getEmailAddress();
			// Joins first and last name with a space and trims the result, so a missing last name
			// leaves no trailing space: "Ana" gives "Ana ", which trims to "Ana".
			String name = new StringBuilder(user.getFirstName()).append(" ").append(user.getLastName() != null ? user.getLastName() : "").toString().trim();
						
			if(!TextUtils.isEmpty(email)) {
				Crashlytics.setUserIdentifier(email);
			}
			if(!TextUtils.isEmpty(name)) {
				Crashlytics.setUserName(name);
			}
		}
	}
	
	public static void info(String msg) {
		log(Log.INFO, null, msg);
	}
	public static void info(String tag, String msg) {
		log(Log.INFO, tag, msg);
	}
	
	public static void error(Exception e) {
		if(e !=null) {
			Crashlytics.logException(e);
		}
	}
	public static void error(String tag, String msg) {
		log(Log.ERROR, tag, msg);
	}
	/**
	 * Logs the message first and then the exception, so the message appears in the log ahead of
	 * the reported exception.
	 */
	public static void error(String tag, String msg, Exception e) {
		log(Log.ERROR, tag, msg);
		error(e);
	}
	
	public static void debug(String tag, String msg) {
		log(Log.DEBUG, tag, msg);
	}
	
	public static void log(int priority, String tag, String msg) {
		if(!TextUtils.isEmpty(msg)) {
			Crashlytics.log(priority, (tag != null) ? tag.trim() : TAG, msg.trim());
		}
	}
	
}
