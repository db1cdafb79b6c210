package org.egret.egretframeworknative.egretjni;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.TextView;

import org.egret.egretframeworknative.EGTJniShell;

/**
 * Stand-in for the engine's watcher of the in-place EditText: it compares the field with its copy
 * of the engine's text and passes the difference on, and the IME action finishes input.
 */
public class EditorActionHandler implements TextWatcher, TextView.OnEditorActionListener {
	private String text = "";

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		String now = s.toString();
		int same = 0;
		while (same < text.length() && same < now.length() && text.charAt(same) == now.charAt(same)) {
			same++;
		}
		for (int i = same; i < text.length(); i++) {
			EGTJniShell.deleteBackward();
		}
		if (same < now.length()) {
			EGTJniShell.insertText(now.substring(same));
		}
		text = now;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		EGTJniShell.handleKeyboardFinish();
		return true;
	}
}
