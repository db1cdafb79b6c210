package org.egret.egretframeworknative.engine;

/**
 * Stand-in for the engine's interface between the game's JS and Java; the engine hands out
 * org.egret.jsbridge.PluginBridge as its implementation.
 */
public interface IGameExternalInterface {

	interface IGameExternalInterfaceCallBack {
		void callBack(String str);
	}

	void run();

	void addCallBack(String name, IGameExternalInterfaceCallBack callBack);

	void call(String name, String value);
}
