/*
 * Sends the engine's keyboard requests to the TextInputOperator held by the logged-in activity's
 * game engine. It then checks the in-place EditText, the EditBoxDialog, the soft keyboard and
 * EGTJniShell's content text and keyboard flag. A request of type 0 edits in the operator's own
 * field, and the other types open the dialog. The tests idle the main looper after a request
 * before they check views or the keyboard.
 */
package org.egret.egretframeworknative.input;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;

import java.time.Duration;

import org.egret.egretframeworknative.EGTJniShell;
import org.evderel.AppTest;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.util.ReflectionHelpers;

/** The engine's keyboard requests, made to the TextInputOperator the engine created. */
public class TextInputTest extends AppTest {
	private TextInputOperator input;

	@Before
	public void play() {
		start();
		login("alice", "secret", false);
		input = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "gameEngine"), "textInputOperator");
		// Deletes one character at a time until the engine's text is empty, so every test starts
		// from exactly "ab".
		while (!EGTJniShell.getContentText().isEmpty()) {
			EGTJniShell.deleteBackward();
		}
		EGTJniShell.insertText("ab");
	}

	/**
	 * Only the type varies. The dialog test reads the other keys back: title "Name", inputMode 1
	 * with inputFlag 0 as the email-and-password input type, returnType 3 as IME_ACTION_SEARCH,
	 * and maxLength 5.
	 */
	private static String request(int type) {
		return "{\"type\":" + type + ",\"text\":\"old\",\"title\":\"Name\",\"inputMode\":1,\"inputFlag\":0,"
				+ "\"returnType\":3,\"maxLength\":5}";
	}

	private ShadowInputMethodManager keyboard() {
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
	}

	private EditBoxDialog openDialog() {
		input.openIMEKeyboard2(request(1));
		// Advances the looper clock by 200 ms instead of only running what is due now, so work the
		// dialog schedules a little later has also run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		return (EditBoxDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void typeZeroEditsInPlace() {
		input.openIMEKeyboard2(request(0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(input.editText.hasFocus());
		// The field shows the engine's text "ab", not the request's "old".
		assertEquals("ab", input.editText.getText().toString());
		assertTrue(keyboard().isSoftInputVisible());
		assertTrue(EGTJniShell.keyboardShown);

		input.editText.getText().append("c");
		// "ab" plus "c" gives "abc", and deleting the first character gives "bc", which the engine
		// already holds, so each edit reaches it.
		input.editText.getText().delete(0, 1);
		assertEquals("bc", EGTJniShell.getContentText());
		// The IME action alone clears the keyboard flag; hiding the keyboard and dropping focus
		// wait for closeIMEKeyboard.
		input.editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertFalse(EGTJniShell.keyboardShown);

		input.closeIMEKeyboard();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(keyboard().isSoftInputVisible());
		assertFalse(input.editText.hasFocus());
	}

	@Test
	public void otherTypeEditsInDialog() {
		EditBoxDialog dialog = openDialog();
		assertTrue(dialog.isShowing());
		assertTrue(EGTJniShell.keyboardShown);
		assertTrue(keyboard().isSoftInputVisible());
		assertEquals("Name", dialog.titleView.getText().toString());
		assertEquals("ab", dialog.editText.getText().toString());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, dialog.editText.getInputType());
		assertEquals(EditorInfo.IME_ACTION_SEARCH, dialog.editText.getImeOptions());

		dialog.editText.getText().append("cdefg");
		// From "ab", appending "cdefg" is cut at five characters; deleting index 1 then leaves
		// "acde".
		assertEquals("max length 5", "abcde", dialog.editText.getText().toString());
		dialog.editText.getText().delete(1, 2);
		assertEquals("acde", EGTJniShell.getContentText());

		dialog.editText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(keyboard().isSoftInputVisible());
		assertFalse(EGTJniShell.keyboardShown);
	}

	@Test
	public void backgroundTouchClosesDialog() {
		EditBoxDialog dialog = openDialog();
		// DialogTouchListener acts only on ACTION_UP, calling onEditAction and then
		// handleKeyboardFinish.
		View background = (View) dialog.editText.getParent();
		long now = SystemClock.uptimeMillis();
		background.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertFalse(EGTJniShell.keyboardShown);
	}

	@Test
	public void requestMissingAKeyOpensNothing() {
		// Both requests leave out keys that request(int) supplies.
		input.openIMEKeyboard2("{\"type\":1,\"text\":\"\",\"title\":\"Name\"}");
		input.openIMEKeyboard2("{\"type\":0,\"text\":\"\"}");
		shadowOf(Looper.getMainLooper()).idle();
		// The latest dialog may be null or one left from login, so the check is on its type.
		assertFalse(ShadowDialog.getLatestDialog() instanceof EditBoxDialog);
		assertFalse(input.editText.hasFocus());
	}

	@Test
	public void engineCallsReachEngineOrField() {
		input.openIMEKeyboard2(request(1));
		// isFullscreenMode2 follows the latest request's type, with no looper idling in between.
		assertTrue(input.isFullscreenMode2());
		input.openIMEKeyboard2(request(0));
		assertFalse(input.isFullscreenMode2());

		input.insertText("x");
		input.deleteBackward();
		input.insertText("yz");
		// "ab", then "abx", back to "ab", then "abyz".
		assertEquals("abyz", EGTJniShell.getContentText());
		input.finishInput();
		assertFalse(EGTJniShell.keyboardShown);
		input.setMaxLength(2);
		// setMaxLength(2) caps later text set on the field, so "abc" keeps "ab".
		input.editText.setText("abc");
		assertEquals("ab", input.editText.getText().toString());
	}
}
