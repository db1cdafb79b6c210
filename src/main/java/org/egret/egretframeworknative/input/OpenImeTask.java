package org.egret.egretframeworknative.input;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import org.egret.egretframeworknative.EGTJniShell;

/**
 * Shows the soft keyboard for the operator's EditText and tells the engine it is shown.
 */
public class OpenImeTask implements Runnable {
	private final TextInputOperator operator;
	private final Context context;

	public OpenImeTask(TextInputOperator operator, Context context) {
		this.operator = operator;
		this.context = context;
	}

	@Override
	public void run() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(operator.editText, 0);
		EGTJniShell.handleKeyboardDidShow();
	}
}
