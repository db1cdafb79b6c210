package org.evderel.client;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.evderel.AppTest;
import org.evderel.R;
import org.evderel.util.MD5;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ClientTest extends AppTest {
	/**
	 * Built when the test object is created, before AppTest starts the server; it makes no request
	 * until called.
	 */
	private final Client client = new Client(RuntimeEnvironment.getApplication().getString(R.string.server_url) + "server/");
	private final List<JSONObject> answers = new ArrayList<JSONObject>();
	private final List<Thread> threads = new ArrayList<Thread>();

	private static JSONObject login(String password) throws JSONException {
		return new JSONObject().put("name", "alice").put("pwd", MD5.md5(password));
	}

	private void call(String method, JSONObject param) {
		client.sendAndCallback(method, param, new ICallback() {
			@Override
			public void call(JSONObject answer) {
				answers.add(answer);
				threads.add(Thread.currentThread());
			}
		});
		// The target count is taken before waiting, so each call waits for its own callback.
		final int expected = threads.size() + 1;
		until(() -> threads.size() == expected);
	}

	@Test
	public void sendAndCallbackKeepsSessionCookie() throws Exception {
		call("user-login", login("secret"));
		assertEquals(1, answers.get(0).getInt("res"));
		// The callback runs on the thread that idles the main looper in until().
		assertSame("called back on the caller's thread", Thread.currentThread(), threads.get(0));
		String sid = client.id;
		assertNotNull(sid);

		call("user-login", login("wrong"));
		assertEquals(0, answers.get(1).getInt("res"));
		// The server saw the sid from the first login on the second request.
		assertEquals("sent with later calls", sid, server.lastSid);
		assertEquals(sid, client.id);
	}

	@Test
	public void failedRequestsCallBackWithNull() throws Exception {
		for (int i = 0; i < 3; i++) {
			call("no-such-method", login("secret"));
		}
		// With server_url as the base, "version.xml" fetches the XML file, which is not JSON.
		client.serverUrl = RuntimeEnvironment.getApplication().getString(R.string.server_url);
		call("version.xml", null);
		server.stop();
		server = null;
		call("user-login", login("secret"));
		// Three error statuses, one XML body and one refused connection make five callbacks, each
		// given null.
		assertEquals("more error answers than the pool holds, then one that is not JSON", 5, answers.size());
		for (JSONObject answer : answers) {
			assertNull(answer);
		}
	}

	@Test
	public void sendDoesNotWait() throws Exception {
		client.send("user-login", login("secret"));
		until(() -> client.id != null);
		assertNotNull(client.id);
	}

	@Test
	public void setCookieReplacesCookieStore() throws Exception {
		call("user-login", login("secret"));
		String sid = client.id;
		// Dropping the cookie store stops the sid from being sent, yet client.id keeps the old
		// sid.
		client.setCookie(null);
		call("user-login", login("wrong"));
		assertNull("the cookie is dropped", server.lastSid);
		assertEquals(sid, client.id);

		client.setCookie("abc");
		call("user-login", login("wrong"));
		// A cookie given as "abc" becomes the client's id.
		assertEquals("abc", client.id);
	}

	@Test
	public void disposeClosesConnection() throws Exception {
		call("user-login", login("secret"));
		client.dispose();
		// After dispose the request is refused before it is sent, so the null callback is never
		// reached.
		assertThrows(RejectedExecutionException.class, () -> client.sendAndCallback("user-login", login("secret"), null));
		// The first login carried no cookie, so lastSid stays null; a later request that got
		// through would have carried the sid.
		assertNull("nothing reached the server", server.lastSid);
	}
}
