/*
 * A session-keeping client that POSTs JSON parameters to a server method and reads JSON replies.
 * Every request runs on one worker thread, so requests are sent one at a time, in the order they
 * were submitted. sendAndWait builds the form body, executes it with a shared HttpContext whose
 * cookie store holds the session, and records the "sid" cookie in id. send discards the reply,
 * while sendAndCallback passes it, or null on failure, to the caller's Handler thread.
 */
package org.evderel.client;

import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Client {
    private final static String UTF8 = "utf8";
    private final static String PARAM = "p";
    private final static String SESSION_ID = "sid";
    private final static String L_TAG = "session-client";
    private final static String USER_AGENT = "";
    /**
     * Total attempts, not extra retries: with 1, a single IOException, non-200 status or unreadable
     * body gives a null result.
     */
    private final static int RETRY_NUM = 1;

    /**
     * Updated after each 200 response from the first "sid" cookie; it keeps its old value when
     * that cookie is absent.
     */
    public String id;
    public String serverUrl;
    private AndroidHttpClient client;
    private HttpContext context;
    /**
     * A single-thread executor, so a slow request delays every later one.
     */
    private ExecutorService worker;

    public Client(String url) {
        init(url);
    }

    public void send(String method) {
        send(method, null);
    }

    /**
     * The request is sent and its result is discarded; failures are not reported to the caller.
     */
    public void send(final String method, final JSONObject param) {
        worker.submit(new Runnable() {
            @Override
            public void run() {
                sendAndWait(method, param);
            }
        });
    }

    public void sendAndCallback(String method, ICallback callback) {
        sendAndCallback(method, null, callback);
    }

    public void sendAndCallback(final String method, final JSONObject param, final ICallback callback) {

        // Created on the calling thread, so that thread needs a Looper, and the callback later
        // runs there.
        final Handler handler = new Handler();

        worker.submit(new Runnable() {
            @Override
            public void run() {
                final JSONObject json = sendAndWait(method, param);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The callback receives null when the request failed, had an empty
                            // body or was not valid JSON.
                            callback.call(json);
                        } catch (JSONException e) {
                            Log.e(L_TAG, "解析错误", e);
                        }
                    }
                });
            }
        });
    }

    /**
     * The URL is serverUrl followed by the encoded method name; for example, the method "a b/c"
     * becomes "a+b%2Fc". A non-200 status with RETRY_NUM 1 ends the loop and returns null.
     */
    private JSONObject sendAndWait(String method, JSONObject param) {
        HttpPost request = new HttpPost(serverUrl + encodeUrl(method));
        request.setEntity(createRequestEntity(param));
        HttpResponse response = null;
        JSONObject json = null;

        for (int i = 0; i < RETRY_NUM; i++) {
            try {
                response = client.execute(request, context);
            } catch (IOException e) {
                continue;
            }
            if (HttpStatus.SC_OK == response.getStatusLine().getStatusCode()) {
                HttpEntity entity = response.getEntity();
                String result = getResult(entity);
                // Runs after the body has been read, picking up any session cookie the response
                // stored in the context.
                readAndSaveId();
                // A 200 reply with an empty body returns null at once and is not retried.
                if (null != result && !result.isEmpty()) {
                    json = getJson(result);
                }
                return json;
            }
            try {
                // Reading the rest of any other answer hands its connection back to the pool.
                if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
            } catch (IOException e) {
                // The connection is then dropped instead of reused.
            }
        }


        return json;
    }

    private void init(String url) {
        this.serverUrl = url;
        this.client = AndroidHttpClient.newInstance(USER_AGENT);
        this.context = new BasicHttpContext();
        this.worker = Executors.newSingleThreadExecutor();
        CookieStore cookieStore = new BasicCookieStore();
        // The cookie store lives in the shared context, so cookies from one response go out with
        // every later request.
        context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
    }

    /**
     * Replaces the whole store, dropping any other cookies; a null id leaves the store empty.
     */
    public void setCookie(String sessionId) {
        CookieStore cookie = new BasicCookieStore();
        if (sessionId != null) {
            cookie.addCookie(new BasicClientCookie(SESSION_ID, sessionId));
        }
        context.setAttribute(ClientContext.COOKIE_STORE, cookie);
    }

    private void readAndSaveId() {
        CookieStore cookieStore = (CookieStore) context.getAttribute(ClientContext.COOKIE_STORE);
        List<Cookie> cookies = cookieStore.getCookies();
        String session = null;
        for (Cookie cookie : cookies) {
            if (SESSION_ID.equals(cookie.getName())) {
                session = cookie.getValue();
                break;
            }
        }
        if (session != null && !session.equals(id)) {
            id = session;
        }
    }

    /**
     * A null param gives an empty form body; otherwise the whole JSON text goes out in the single
     * field "p".
     */
    private HttpEntity createRequestEntity(JSONObject param) {
        List<NameValuePair> nvps = new ArrayList<NameValuePair>(2);
        if (param != null) {
            nvps.add(new BasicNameValuePair(PARAM, param.toString()));
        }
        try {
            return new UrlEncodedFormEntity(nvps, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String encodeUrl(String url) {
        try {
            return URLEncoder.encode(url, UTF8);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    private String getResult(HttpEntity entity) {
        try {
            return EntityUtils.toString(entity, UTF8);
        } catch (ParseException e) {
            Log.e(L_TAG, "读取错误", e);
            return null;
        } catch (IOException e) {
            Log.e(L_TAG, "读取错误", e);
            return null;
        }
    }

    private JSONObject getJson(String result) {
        try {
            return new JSONObject(result);
        } catch (JSONException e) {
            Log.e(L_TAG, "解析错误", e);
            return null;
        }
    }

    private Client() {
    }

    /**
     * Closes the HTTP client and ends the worker thread.
     */
    public void dispose() {
        if (client != null) {
            client.close();
        }
        // After shutdown, the executor rejects any further send or sendAndCallback with
        // RejectedExecutionException.
        worker.shutdown();
    }
}
