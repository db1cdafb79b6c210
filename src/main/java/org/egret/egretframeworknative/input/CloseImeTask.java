package org.egret.egretframeworknative.input;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard and leaves the operator's EditText unfocusable, as it was created.
 */
public class CloseImeTask implements Runnable {
	private final TextInputOperator operator;

	public CloseImeTask(TextInputOperator operator) {
		this.operator = operator;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) operator.editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(operator.editText.getWindowToken(), 0);
		operator.editText.setFocusable(false);
	}
}
