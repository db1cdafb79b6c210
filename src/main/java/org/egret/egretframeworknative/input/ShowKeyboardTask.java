/*
 * Runnable that asks its EditBoxDialog to show the soft keyboard when it runs.
 */
package org.egret.egretframeworknative.input;

public class ShowKeyboardTask implements Runnable {
	private final EditBoxDialog dialog;

	public ShowKeyboardTask(EditBoxDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.showSoftKeyboard();
	}
}
