package org.evderel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import gameserver.GameServer;

import java.time.Duration;

import org.evderel.util.MD5;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

	@Test
	public void sameVersionShowsLoginForm() {
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.loginArea).getVisibility());
		assertEquals("Version 1.0", text(R.id.txtVersion));
		assertEquals("", text(R.id.txtMsg));
	}

	@Test
	public void newVersionOffersDownload() throws Exception {
		server.stop();
		// A server announcing 2.0 differs from the app's 1.0, so an update dialog appears instead
		// of the form. Its title and message come from version.xml.
		server = new GameServer("2.0", "game/");
		start();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("发现新版本：2.0", shadowOf(dialog).getTitle().toString());
		assertEquals("Version 2.0 is out.", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The download may start after the click, so the test waits for it.
		until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.download_url), intent.getDataString());
	}

	@Test
	public void serverDownRetriesVersionCheck() throws Exception {
		server.stop();
		// Setting the server to null keeps AppTest's stopServer from stopping it twice; start()
		// then finds no server.
		server = null;
		start();
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.loginArea).getVisibility());
		assertEquals("正在读取版本信息", text(R.id.txtMsg));
		server = new GameServer("1.0", "game/");
		// Three seconds of looper time pass, and the failed check shows the retry message. The
		// retry reaches the new server and clears the message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals("读取版本信息失败，正在重试", text(R.id.txtMsg));
		until(() -> activity.findViewById(R.id.loginArea).getVisibility() == View.VISIBLE);
		assertEquals("", text(R.id.txtMsg));
	}

	@Test
	public void loginTypeSwitchesLabelAndHint() {
		start();
		activity.findViewById(R.id.btnType1).performClick();
		assertEquals(" 帐  号", text(R.id.txtType));
		assertEquals("多多号/手机/邮箱", ((TextView) activity.findViewById(R.id.txtName)).getHint().toString());
		// The two type buttons act as a pair: checking one unchecks the other and switches the
		// label and hint.
		assertFalse(((ToggleButton) activity.findViewById(R.id.btnType0)).isChecked());
		activity.findViewById(R.id.btnType0).performClick();
		assertEquals("用户名", text(R.id.txtType));
		assertEquals("请输入用户名", ((TextView) activity.findViewById(R.id.txtName)).getHint().toString());
		assertFalse(((ToggleButton) activity.findViewById(R.id.btnType1)).isChecked());
	}

	@Test
	public void acceptedLoginStartsGame() {
		start();
		login("alice", "secret", false);
		assertTrue(inGame());
		// With "remember" off, nothing is saved.
		assertNull(activity.getPreferences(Context.MODE_PRIVATE).getString("name", null));
	}

	@Test
	public void loginByAccountNumber() {
		start();
		activity.findViewById(R.id.btnType1).performClick();
		login("10001", "secret", false);
		assertTrue(inGame());
	}

	@Test
	public void refusedLoginShowsServersMessage() {
		start();
		login("alice", "wrong", false);
		assertFalse(inGame());
		assertEquals("用户名或密码错误", text(R.id.txtMsg));
	}

	@Test
	public void emptyFieldsAndNoAnswerShowMessages() {
		start();
		login("", "secret", false);
		// Empty fields are caught with a message before the server is asked.
		assertEquals("请输入用户名", text(R.id.txtMsg));
		login("alice", "", false);
		assertEquals("请输入密码", text(R.id.txtMsg));
		server.stop();
		server = null;
		login("alice", "secret", false);
		// With no server, the login gives a network error.
		assertEquals("网络错误", text(R.id.txtMsg));
	}

	@Test
	public void rememberedUserLogsInOnNextStart() {
		start();
		login("alice", "secret", true);
		SharedPreferences saved = activity.getPreferences(Context.MODE_PRIVATE);
		assertEquals("alice", saved.getString("name", null));
		// The saved password is its MD5, not the plain text.
		assertEquals(MD5.md5("secret"), saved.getString("pass", null));
		assertNotNull(saved.getString("sid", null));
		// A second activity logs in from the saved preferences without the form.
		start();
		until(this::inGame);
		assertTrue(inGame());
	}

	@Test
	public void forgotPasswordOpensRecoveryPage() {
		start();
		activity.findViewById(R.id.btnFogot).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btnGo).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().contains("getBackPwd"));
	}

	@Test
	public void joinShowsDialog() {
		start();
		activity.findViewById(R.id.btnJoin).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The join dialog has no btnGo, unlike the forgot-password dialog.
		assertNull(dialog.findViewById(R.id.btnGo));
	}
}
