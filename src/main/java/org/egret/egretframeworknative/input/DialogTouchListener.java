package org.egret.egretframeworknative.input;

import android.view.MotionEvent;
import android.view.View;

import org.egret.egretframeworknative.EGTJniShell;

/**
 * A tap on the dialog's background closes it as the IME action does.
 */
public class DialogTouchListener implements View.OnTouchListener {
	private final EditBoxDialog dialog;

	public DialogTouchListener(EditBoxDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			dialog.onEditAction();
			EGTJniShell.handleKeyboardFinish();
		}
		return true;
	}
}
