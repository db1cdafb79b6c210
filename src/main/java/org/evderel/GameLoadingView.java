package org.evderel;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * The loading screen the engine shows over the game view.
 */
public class GameLoadingView extends FrameLayout {

	public GameLoadingView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.loading, this);
	}
}
