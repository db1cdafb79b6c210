package org.evderel;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import gameserver.GameServer;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, kept out of the plain test run: Android (Robolectric) starts the main activity
 * against the stand-in game server, and the screen is saved under target/.
 * mvn test -Dtest=Start [-Dversion=2.0] [-Dname=alice -Dpassword=secret]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Override
	public void startServer() throws Exception {
		server = new GameServer(System.getProperty("version", "1.0"), "game/");
	}

	@Test
	public void run() throws IOException {
		start();
		save(activity.getWindow().getDecorView(), "target/start.png");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			save(dialog.getWindow().getDecorView(), "target/start-dialog.png");
		}
		String name = System.getProperty("name");
		if (name != null) {
			login(name, System.getProperty("password", ""), false);
			save(activity.getWindow().getDecorView(), "target/login.png");
		}
	}

	private static void save(View view, String file) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file);
	}
}
