package org.evderel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import gameserver.GameServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private GameServer server;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void sameVersionShowsLoginForm() throws Exception {
		server = new GameServer("1.0", "game/");
		aobi activity = Robolectric.setupActivity(aobi.class);
		for (int i = 0; i < 500 && activity.findViewById(R.id.loginArea).getVisibility() != View.VISIBLE; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Version 1.0", ((TextView) activity.findViewById(R.id.txtVersion)).getText().toString());
	}
}
