package org.evderel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import gameserver.GameServer;

import java.util.function.BooleanSupplier;

import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.jsbridge.PluginBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app against the stand-in game server, which announces version 1.0. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected GameServer server;
	protected aobi activity;

	@Before
	public void startServer() throws Exception {
		server = new GameServer("1.0", "game/");
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
		PluginBridge.release();
		PluginHelper.infoToJS.clear();
	}

	/** Runs the main looper until done, for 10 s at most. */
	public static void until(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the app as Android does and waits for the version check. */
	protected aobi start() {
		activity = Robolectric.setupActivity(aobi.class);
		until(() -> activity.findViewById(R.id.loginArea) == null
				|| activity.findViewById(R.id.loginArea).getVisibility() == View.VISIBLE);
		return activity;
	}

	/** Fills in the login form, presses the login button and waits for the answer. */
	protected void login(String name, String password, boolean remember) {
		((TextView) activity.findViewById(R.id.txtName)).setText(name);
		((TextView) activity.findViewById(R.id.txtPassword)).setText(password);
		((CheckBox) activity.findViewById(R.id.cbAutoLogin)).setChecked(remember);
		activity.findViewById(R.id.btnLogin).performClick();
		until(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected boolean inGame() {
		return activity.findViewById(R.id.loginArea) == null;
	}
}
