/*
 * Receives a Client reply as parsed JSON, or null on failure.
 */
package org.evderel.client;

import org.json.JSONException;
import org.json.JSONObject;

public interface ICallback {
    public void call(JSONObject responseJson) throws JSONException;
}
