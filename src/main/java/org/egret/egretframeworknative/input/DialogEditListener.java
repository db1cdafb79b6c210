package org.egret.egretframeworknative.input;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import org.egret.egretframeworknative.egretjni.EditorActionHandler;

/**
 * Passes what is typed in the edit-box dialog on to the engine, as the in-place field's
 * EditorActionHandler does, and hands the IME action to the dialog.
 */
public class DialogEditListener implements TextWatcher, TextView.OnEditorActionListener {

	public interface EditActionCallback {
		void onEditAction();
	}

	private final EditActionCallback callback;
	private final EditorActionHandler typing = new EditorActionHandler();

	public DialogEditListener(EditText editText, EditActionCallback callback) {
		this.callback = callback;
		typing.setText(editText.getText().toString());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		typing.afterTextChanged(s);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		callback.onEditAction();
		return typing.onEditorAction(v, actionId, event);
	}
}
