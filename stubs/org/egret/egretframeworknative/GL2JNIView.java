package org.egret.egretframeworknative;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Plain stand-in for the engine's GL view: its renderer draws nothing, and it runs the tasks
 * queued on it.
 */
public class GL2JNIView extends GLSurfaceView {

	public GL2JNIView(Context context) {
		super(context);
		setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}

			public void onSurfaceChanged(GL10 gl, int width, int height) {
			}

			public void onDrawFrame(GL10 gl) {
			}
		});
	}
}
