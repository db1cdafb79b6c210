/*
 * Carries named string messages between game script and native code as JSON objects holding
 * "functionName" and "value". A single lazily created instance keeps a map from names to callback
 * objects. Incoming messages reach callbacks through a reflective call to their callBack(String)
 * method. register, or run, must be called before any message arrives.
 */
package org.egret.jsbridge;

import java.util.HashMap;

import org.egret.android.util.ReflectUtil;
import org.egret.egretframeworknative.Logger;
import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.egretframeworknative.engine.IGameExternalInterface;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PluginBridge implements PluginHelper.PluginListener, IGameExternalInterface {
	/**
	 * Created on the first getInstance call; release unregisters it and clears it, so the next
	 * call creates a new instance.
	 */
	private static PluginBridge sInstance = null;
	private HashMap callbacks = new HashMap();
	

	public static PluginBridge getInstance() {
		if (sInstance == null) {
			sInstance = new PluginBridge();
		}
		return sInstance;
	}

	public static void release() {
		PluginHelper.removePluginLlistener(sInstance);
		sInstance = null;
	}

	@Override
	public void onInfoFromJS(String str) {
		JSONObject jsonObject;
		String funcName;
		String value;
		try {
			jsonObject = new JSONObject(new JSONTokener(str));
			funcName = jsonObject.getString("functionName");
			value = jsonObject.getString("value");
			if (funcName == null || value == null)
				return;
		} catch (JSONException e) {
			return;
		}
		Object callback = callbacks.get(funcName);
		if (callback == null) {
			Logger.error("ExternalInterface", "Egret调用了Runtime没有注册的方法:" + funcName);
		} else {
			ReflectUtil.invokeMethod(callback, "callBack", new Class[] { String.class }, new Object[] { value });
		}
	}

	public void sendToJs(String functionName, String value) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("functionName", functionName);
			jsonObject.put("value", value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		PluginHelper.postInfoToJS(jsonObject.toString());
	}

	/**
	 * Accepted only when the object has a callBack method that takes a String; registering the
	 * same name again replaces the earlier callback.
	 */
	public boolean registerCallback(String callbackName, Object callback) {
		boolean status = true;
		if (ReflectUtil.hasMethod(callback, "callBack", new Class[] { String.class })) {
			callbacks.put(callbackName, callback);
		} else {
			status = false;
		}
		return status;
	}

	public void register() {
		PluginHelper.addPluginLlistener(this);
	}

	@Override
	public void run() {
		register();
	}

	@Override
	public void addCallBack(String name, IGameExternalInterfaceCallBack callBack) {
		// The success result of registerCallback is discarded here.
		registerCallback(name, callBack);
	}

	@Override
	public void call(String name, String value) {
		sendToJs(name, value);
	}
}
