/*
 * Logs in with "remember" on and drives the game screen as the game's JS does. js() passes a JSON
 * message through PluginHelper.infoFromJS, and toJS() reads the newest entry of
 * PluginHelper.infoToJS. Engine state is read by reflection from the activity's gameEngine field.
 * The checks cover the engine's options and view, snapshots, the sid answer, sharing, logout, the
 * back key and resume.
 */
package org.evderel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.egret.egretframeworknative.egretjni.PluginHelper;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GameTest extends AppTest {
	private EgretGameEngine engine;

	private void play() {
		start();
		// "Remember" is on so the name, password and sid are saved; getSid and the first logout
		// test rely on them.
		login("alice", "secret", true);
		engine = ReflectionHelpers.getField(activity, "gameEngine");
	}

	/** The game's JS calls the app. */
	private static void js(String name, String value) throws JSONException {
		PluginHelper.infoFromJS(new JSONObject().put("functionName", name).put("value", value).toString());
	}

	/** The last message the game's JS received. */
	private static JSONObject toJS() throws JSONException {
		return new JSONObject(PluginHelper.infoToJS.get(PluginHelper.infoToJS.size() - 1));
	}

	@Test
	public void gameScreenGetsOptionsAndLoadingView() {
		play();
		HashMap<String, Object> options = ReflectionHelpers.getField(engine, "options");
		String url = activity.getString(R.string.server_url);
		assertEquals(url + "game/", options.get("egret.runtime.loaderUrl"));
		assertEquals(url, options.get("egret.runtime.updateUrl"));
		assertEquals(new File(activity.getFilesDir(), "egret").getPath(), options.get("egret.runtime.egretRoot"));
		FrameLayout view = (FrameLayout) shadowOf(activity).getContentView();
		assertSame(engine.game_engine_get_view(), view);
		// Child 1 is the GLSurfaceView (used below), and child 2 is the loading screen laid over
		// it.
		assertTrue(view.getChildAt(2) instanceof GameLoadingView);
	}

	@Test
	public void snapSavesJpegAndTellsGame() throws Exception {
		play();
		File folder = new File(Environment.getExternalStorageDirectory(), "aobi");
		// A plain file takes the folder's path, so the first snapshot has nowhere to save.
		assertTrue("a file where the folder goes", folder.createNewFile());
		js("Snap", "");
		AtomicBoolean snapRan = new AtomicBoolean();
		((GLSurfaceView) ((FrameLayout) engine.game_engine_get_view()).getChildAt(1)).queueEvent(() -> snapRan.set(true));
		until(snapRan::get);
		assertTrue("nothing saved, nothing told", PluginHelper.infoToJS.isEmpty());
		// With the file gone, the second snapshot can create the folder.
		folder.delete();

		js("Snap", "");
		until(() -> !PluginHelper.infoToJS.isEmpty() && ShadowToast.getTextOfLatestToast() != null);
		assertEquals("SaveComplete", toJS().getString("functionName"));
		File file = new File(toJS().getString("value"));
		assertEquals(folder, file.getParentFile());
		try (FileInputStream in = new FileInputStream(file)) {
			// A JPEG starts with the bytes FF D8.
			assertEquals(0xff, in.read());
			assertEquals(0xd8, in.read());
		}
		assertEquals("图片已保存到" + file.getPath(), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void getSidAnswersSidAndServer() throws Exception {
		play();
		js("getSid", "");
		String sid = activity.getPreferences(Context.MODE_PRIVATE).getString("sid", null);
		assertEquals("getSid", toJS().getString("functionName"));
		// The value is the saved sid, a comma, then server_url + "server/".
		assertEquals(sid + "," + activity.getString(R.string.server_url) + "server/", toJS().getString("value"));
	}

	private static void installShareApp(Context context, String packageName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".ShareActivity";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);
	}

	@Test
	public void shareSendsLastPictureToInstalledApp() throws Exception {
		play();
		installShareApp(activity, "com.tencent.mm");
		installShareApp(activity, "com.tencent.mobileqq");
		js("Share", "WeChat");
		// With no snapshot yet, sharing starts nothing.
		assertNull("no picture yet", shadowOf(activity).getNextStartedActivity());
		js("Snap", "");
		until(() -> !PluginHelper.infoToJS.isEmpty());
		String picture = toJS().getString("value");

		js("Share", "WeChat");
		// The share intent comes wrapped in a chooser. It targets the WeChat package and streams
		// the file of the last snapshot.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.tencent.mm", share.getPackage());
		assertEquals(picture, ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertNotNull(share.getStringExtra("Kdescription"));
		js("Share", "QQ");
		share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.tencent.mobileqq", share.getPackage());
		// QQ gets EXTRA_TEXT, while WeChat gets the "Kdescription" extra.
		assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));

		js("Share", "Weibo");
		// Weibo is not registered, so nothing starts and a toast says so.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("你还没有安装新浪微博哦", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutReturnsToLoginForm() throws Exception {
		play();
		js("Logout", "true");
		assertFalse(inGame());
		assertEquals("链接中断！返回登陆界面", ShadowToast.getTextOfLatestToast());
		// Logout "true" keeps the saved user. The password field shows a placeholder instead of
		// the password, and pressing login logs in again.
		assertEquals("-+Password+-", text(R.id.txtPassword));
		activity.findViewById(R.id.btnLogin).performClick();
		until(this::inGame);
		assertTrue("the saved user logs in again", inGame());

		// An empty value forgets the saved name and shows the form.
		js("Logout", "");
		assertFalse(inGame());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginArea).getVisibility());
		assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("name", null));
	}

	@Test
	public void backTwiceEndsApp() throws InterruptedException {
		play();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// 1.6 s is too late for a second press, so it only repeats the toast; reset() makes sure
		// that toast is new.
		Thread.sleep(1600);
		ShadowToast.reset();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("too late for a second press", "再按一次退出", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// An immediate press finishes the activity and stops the engine.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
		assertFalse((Boolean) ReflectionHelpers.getField(engine, "running"));
	}

	@Test
	public void resumeReachesEngine() {
		play();
		// running is forced off so that only onResume can turn it back on.
		ReflectionHelpers.setField(engine, "running", false);
		activity.onResume();
		assertTrue((Boolean) ReflectionHelpers.getField(engine, "running"));
	}
}
