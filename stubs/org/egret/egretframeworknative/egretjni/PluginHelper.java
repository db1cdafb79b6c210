package org.egret.egretframeworknative.egretjni;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine's plug-in channel between the game's JS and Java.
 */
public class PluginHelper {

	public interface PluginListener {
		void onInfoFromJS(String info);
	}

	private static final List<PluginListener> listeners = new CopyOnWriteArrayList<PluginListener>();
	/** What Java posted to the game's JS, oldest first, where the JS side reads it. */
	public static final List<String> infoToJS = Collections.synchronizedList(new ArrayList<String>());

	public static void addPluginLlistener(PluginListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static void removePluginLlistener(PluginListener listener) {
		listeners.remove(listener);
	}

	public static void postInfoToJS(String info) {
		infoToJS.add(info);
	}

	/** The engine's entry by which the game's JS hands a message to the listeners. */
	public static void infoFromJS(String info) {
		for (PluginListener listener : listeners) {
			listener.onInfoFromJS(info);
		}
	}
}
