/*
 * Runnable that dismisses its EditBoxDialog when run, whichever thread runs it.
 */
package org.egret.egretframeworknative.input;

public class HideDialogTask implements Runnable {
	private final EditBoxDialog dialog;

	public HideDialogTask(EditBoxDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		dialog.dismiss();
	}
}
