package org.egret.egretframeworknative.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.egret.egretframeworknative.EGTJniShell;

/**
 * Passes what is typed in the edit-box dialog on to the engine, whose cursor stands at the end of
 * its text, and hands the IME action to the dialog.
 */
public class DialogEditListener implements TextWatcher, TextView.OnEditorActionListener {

	public interface EditActionCallback {
		void onEditAction();
	}

	private final EditActionCallback callback;

	public DialogEditListener(EditText editText, EditActionCallback callback) {
		this.callback = callback;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// The engine deletes back to the change, then takes the rest of the new text.
		int oldLength = s.length() - count + before;
		for (int i = start; i < oldLength; i++) {
			EGTJniShell.deleteBackward();
		}
		if (start < s.length()) {
			EGTJniShell.insertText(s.subSequence(start, s.length()).toString());
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		callback.onEditAction();
		EGTJniShell.handleKeyboardFinish();
		return true;
	}
}
