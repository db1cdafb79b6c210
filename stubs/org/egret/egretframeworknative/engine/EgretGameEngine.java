package org.egret.egretframeworknative.engine;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;

import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.Logger;
import org.egret.egretframeworknative.input.TextInputOperator;
import org.egret.jsbridge.PluginBridge;

/**
 * Plain stand-in for the Egret runtime's engine: it runs no game, but builds the game view from
 * the runtime's Java parts (the text input's EditText, the GL view, the loading view) and hands
 * out the JS bridge.
 */
public class EgretGameEngine {
	private HashMap<String, Object> options;
	private View loadingView;
	private FrameLayout view;
	private GL2JNIView glView;
	private TextInputOperator textInputOperator;
	private boolean running;

	public void game_engine_set_options(HashMap<String, Object> options) {
		this.options = options;
	}

	public void game_engine_set_loading_view(View loadingView) {
		this.loadingView = loadingView;
	}

	public void game_engine_init(Context context) {
		view = new FrameLayout(context);
		textInputOperator = new TextInputOperator(context);
		view.addView(textInputOperator.getEditText());
		glView = new GL2JNIView(context);
		view.addView(glView);
		Logger.register("ui_handler", glView);
		view.addView(loadingView);
		running = true;
	}

	public View game_engine_get_view() {
		return view;
	}

	public IGameExternalInterface game_engine_get_externalInterface() {
		return PluginBridge.getInstance();
	}

	public void game_engine_onResume() {
		glView.onResume();
		running = true;
	}

	public void game_engine_onPause() {
		glView.onPause();
		running = false;
	}

	public void game_engine_onStop() {
		glView.onPause();
		running = false;
		PluginBridge.release();
	}
}
