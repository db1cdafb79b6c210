package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.egret.egretframeworknative.input.EditBoxDialog;

/**
 * Stand-in for the engine's UI helper: runs tasks on the UI thread and shows the edit-box dialog
 * there.
 */
public class EgretNativeUI {

	public static void runOnUIThread(Runnable task) {
		new Handler(Looper.getMainLooper()).post(task);
	}

	public static void showEditBoxDialog(final Context context, final String title, final String text, final int inputMode,
			final int inputFlag, final int returnType, final int maxLength) {
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				new EditBoxDialog(context, title, text, inputMode, inputFlag, returnType, maxLength).show();
			}
		});
	}
}
