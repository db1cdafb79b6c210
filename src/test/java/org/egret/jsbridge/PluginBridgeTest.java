/*
 * Checks that PluginBridge routes a JSON message from the game's JS to the callBack(String) of the
 * object registered under its functionName. It also checks that sendToJs queues JSON in
 * PluginHelper.infoToJS. release() after each test clears the singleton and the queue.
 */
package org.egret.jsbridge;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginBridgeTest {

	@After
	public void release() {
		PluginBridge.release();
		PluginHelper.infoToJS.clear();
	}

	@Test
	public void routesJsMessagesByName() {
		final List<String> calls = new ArrayList<String>();
		PluginBridge bridge = PluginBridge.getInstance();
		bridge.register();
		assertTrue(bridge.registerCallback("f", new Object() {
			public void callBack(String value) {
				calls.add("first " + value);
			}
		}));
		// Registering "f" again replaces the first object, so only "second v" is recorded.
		assertTrue(bridge.registerCallback("f", new Object() {
			public void callBack(String value) {
				calls.add("second " + value);
			}
		}));
		// An object with no callBack(String) is refused.
		assertFalse(bridge.registerCallback("g", new Object()));

		PluginHelper.infoFromJS("{\"functionName\":\"f\",\"value\":\"v\"}");
		// Truncated JSON and a message with no value call nothing.
		PluginHelper.infoFromJS("{\"functionName\":\"f\"");
		PluginHelper.infoFromJS("{\"functionName\":\"f\"}");
		PluginHelper.infoFromJS("{\"functionName\":\"g\",\"value\":\"v\"}");
		assertEquals("[second v]", calls.toString());
		assertEquals("Egret调用了Runtime没有注册的方法:g", ShadowLog.getLogsForTag("ExternalInterface").get(0).msg);

		bridge.sendToJs("h", "w");
		assertEquals("[{\"functionName\":\"h\",\"value\":\"w\"}]", PluginHelper.infoToJS.toString());

		PluginBridge.release();
		// After release, a message for "f" reaches no callback.
		PluginHelper.infoFromJS("{\"functionName\":\"f\",\"value\":\"v\"}");
		assertEquals("released bridges hear nothing", 1, calls.size());
	}
}
