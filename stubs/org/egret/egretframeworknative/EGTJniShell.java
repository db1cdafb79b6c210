package org.egret.egretframeworknative;

/**
 * Plain stand-in for the Egret engine's native side: it keeps the engine's text, whose cursor
 * stands at its end, and whether the keyboard is shown.
 */
public class EGTJniShell {
	private static final StringBuilder text = new StringBuilder();
	public static volatile boolean keyboardShown;

	public static synchronized String getContentText() {
		return text.toString();
	}

	public static synchronized void insertText(String s) {
		text.append(s);
	}

	public static synchronized void deleteBackward() {
		if (text.length() > 0) {
			text.setLength(text.length() - 1);
		}
	}

	public static void handleKeyboardDidShow() {
		keyboardShown = true;
	}

	public static void handleKeyboardFinish() {
		keyboardShown = false;
	}
}
