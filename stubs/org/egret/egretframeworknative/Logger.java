package org.egret.egretframeworknative;

import android.util.Log;

import java.util.HashMap;

import org.egret.egretframeworknative.engine.EgretNativeUI;

/**
 * Stand-in for the engine's Logger: logs to android.util.Log, posts to the UI thread and keeps
 * what the engine registers by name.
 */
public class Logger {
	private static final HashMap<String, Object> registered = new HashMap<String, Object>();

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void post(Runnable task) {
		EgretNativeUI.runOnUIThread(task);
	}

	public static synchronized void register(String name, Object object) {
		registered.put(name, object);
	}

	public static synchronized Object get(String name) {
		return registered.get(name);
	}
}
