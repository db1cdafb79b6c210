/*
 * Drives a login screen that, once the server accepts the credentials, replaces itself with an
 * Egret game engine view. Startup fetches a version XML on a background thread, retrying every
 * three seconds until it yields a value, then posts back to the UI thread to build the login form.
 * Login sends the hashed password through Client; on success it starts the engine and registers
 * callbacks by which the game asks for a screenshot, the session id, sharing or logout. A
 * screenshot stores the path of the last saved picture, and sharing does nothing until that path
 * exists; logout stops the engine and rebuilds the login form.
 */
package org.evderel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.evderel.client.Client;
import org.evderel.client.ICallback;
import org.evderel.util.MD5;
import org.egret.egretframeworknative.engine.EgretGameEngine;
import org.egret.egretframeworknative.engine.IGameExternalInterface;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class aobi extends Activity {

	private final static String EGRET_ROOT = "egret";
	/**
	 * Loader target that setLoaderUrl assigns in its default branch.
	 */
	private final static String EGRET_PUBLISH_ZIP = "game_code_21430.zip";// 游戏打包后的zip包名
	/**
	 * Placeholder shown in the password field when a hash was saved; login treats an unchanged
	 * placeholder as "reuse the saved hash" instead of hashing the text.
	 */
	private final static String SavePassword = "-+Password+-";
	private String egretRoot = "";
	private String gameId = "";
	/**
	 * Set by loadVersion to updateUrl followed directly by the version value read from the XML,
	 * then handed to the engine as its loader URL.
	 */
	private String loaderUrl;
	private String updateUrl;
	private String versionUrl;

	private Handler mHandler;
	private Client client;

	private EgretGameEngine gameEngine;
	private View gameEngineView;
	private String version;
	private String lastPicUrl;
	private String userName;
	private String passMd5;
	/**
	 * 0 sends the entered text as "name", 1 sends it as "duoduoId".
	 */
	private int loginType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		File filesDir = getFilesDir();
		// Engine root lives under the app's private files directory.
		egretRoot = new File(filesDir, EGRET_ROOT).getAbsolutePath();
		gameId = "local";
		mHandler = new Handler();
		setContentView(R.layout.login_activity);
		// Stays hidden until the version check succeeds and initLogin makes it visible.
		findViewById(R.id.loginArea).setVisibility(View.INVISIBLE);

		updateUrl = getString(R.string.server_url);
		// No separator is added, so server_url must end with the path separator it needs; with
		// "S/" this gives "S/version.xml".
		versionUrl = updateUrl + "version.xml";
		loadVersion();
		showMsg("正在读取版本信息");
	}

	/**
	 * Called on the UI thread by loadVersion with autoLogin true, and by logout with false so a
	 * logout does not log straight back in.
	 */
	private void initLogin(boolean autoLogin) {
		if (client != null) {
			// Disposes the previous client so only one is live after a logout and re-login.
			client.dispose();
		}
		// 初始化客户端
		client = new Client(getString(R.string.server_url) + "server/");
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		txtVersion.setText("Version " + getString(R.string.version));
		showMsg("");
		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		View loginArea = findViewById(R.id.loginArea);
		loginArea.setVisibility(View.VISIBLE);

		userName = settings.getString("name", null);
		if (userName != null) {
			EditText txtName = (EditText) findViewById(R.id.txtName);
			txtName.setText(userName);
		}

		// The saved value is already a hash, so the plain password is never put back into the
		// field.
		passMd5 = settings.getString("pass", null);
		EditText txtPass = (EditText) findViewById(R.id.txtPassword);
		txtPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				switch (actionId) {
				case EditorInfo.IME_ACTION_DONE:
					login();
					break;
				}
				return true;
			}
		});

		if (passMd5 != null) {
			txtPass.setText(SavePassword);
		}

		TextView btnFogot = (TextView) findViewById(R.id.btnFogot);
		btnFogot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Dialog dlg = showCustomDialog(R.layout.fogot_dlg);
				View btn = dlg.findViewById(R.id.btnGo);
				btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri
								.parse("http://account.example/getbackpwd/getBackPwd.action?action=toinput&duoduoId=0&gId=0");
						intent.setData(content_url);
						startActivity(intent);
					}
				});
			}
		});

		TextView btnJoin = (TextView) findViewById(R.id.btnJoin);
		btnJoin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCustomDialog(R.layout.join_dlg);
			}
		});

		ToggleButton btnType = (ToggleButton) findViewById(R.id.btnType0);
		btnType.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setLoginType(0);
			}
		});
		ToggleButton btnType1 = (ToggleButton) findViewById(R.id.btnType1);
		btnType1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setLoginType(1);
			}
		});
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				login();
			}
		});

		// Each call resets the mode to name login, whichever mode was used before.
		setLoginType(0);

		// Auto-login needs both a saved name and a saved hash.
		if (autoLogin && passMd5 != null && userName != null) {
			login();
		}
	}

	/**
	 * The dialog is already showing when returned, so callers wire its buttons or cancel it
	 * afterwards.
	 */
	private Dialog showCustomDialog(int layoutId) {
		Dialog dlg = new Dialog(this, R.style.MyDialog);
		dlg.setContentView(layoutId);
		dlg.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dlg.show();
		return dlg;
	}

	/**
	 * Both toggles take their state from t, so exactly one is checked for t of 0 or 1.
	 */
	private void setLoginType(int t) {
		loginType = t;
		ToggleButton btn = (ToggleButton) findViewById(R.id.btnType0);
		btn.setChecked(t == 0);
		ToggleButton btn1 = (ToggleButton) findViewById(R.id.btnType1);
		btn1.setChecked(t == 1);
		TextView txtType = (TextView) findViewById(R.id.txtType);
		txtType.setText(t == 0 ? "用户名" : " 帐  号");
		EditText txtName = (EditText) findViewById(R.id.txtName);
		txtName.setHint(t == 0 ? "请输入用户名" : "多多号/手机/邮箱");
	}

	private void login() {
		JSONObject params = new JSONObject();
		EditText txtUserName = (EditText) findViewById(R.id.txtName);
		txtUserName.clearFocus();
		userName = txtUserName.getText().toString();
		if (userName == null || userName.isEmpty()) {
			showMsg("请输入用户名");
			return;
		}
		EditText txtPass = (EditText) findViewById(R.id.txtPassword);
		if (getCurrentFocus() != null) {
			// Hides the soft keyboard before the waiting dialog appears.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		String password = txtPass.getText().toString();
		// The saved hash is reused only while one exists and the field still holds the
		// placeholder; typing anything else, for example a new password, makes it hash the new
		// text.
		if (passMd5 == null || !password.equals(SavePassword)) {
			if (password == null || password.isEmpty()) {
				showMsg("请输入密码");
				return;
			}
			passMd5 = MD5.md5(password);
		}

		// A JSONException is only logged, and the request still goes out with whatever keys were
		// added.
		try {
			if (loginType == 0) {
				params.put("name", userName);
			} else {
				params.put("duoduoId", userName);
			}
			params.put("pwd", passMd5);
			params.put("var", getString(R.string.version));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Non-cancelable, so the user cannot leave the wait; the callback closes it before
		// anything else.
		final Dialog dlg = showCustomDialog(R.layout.waiting);
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);

		client.sendAndCallback("user-login", params, new ICallback() {
			@Override
			public void call(JSONObject result) throws JSONException {
				dlg.cancel();
				// A null result stands for a network failure; res of 1 is success, any other value
				// shows the server's msg.
				if (result == null) {
					showMsg("网络错误");
				} else if (result.getInt("res") == 1) {
					CheckBox cbAutoLogin = (CheckBox) findViewById(R.id.cbAutoLogin);
					if (cbAutoLogin.isChecked()) {
						// The name saved is the one the server returns, not the typed text, and it
						// is saved only while the auto-login box is ticked.
						userName = result.getString("userName");
						rememberUser();
					}
					startGame();
				} else {
					// Dropping the hash makes the next attempt hash whatever the password field
					// holds.
					passMd5 = null;
					showMsg(result.getString("msg"));
				}
			}
		});
	}

	private void rememberUser() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("name", userName);
		editor.putString("pass", passMd5);
		// Also stores the client's session id next to the name and hash.
		editor.putString("sid", client.id);
		editor.commit();
	}

	private void clearUser() {
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Wipes every preference of this activity, not just the password.
		editor.clear();
		editor.commit();
	}

	private void showMsg(String msg) {
		TextView txtMsg = (TextView) findViewById(R.id.txtMsg);
		txtMsg.setText(msg);
	}

	private void startGame() {
		// Options and the loading view are set before game_engine_init, then the view and external
		// interface are read from the initialised engine.
		gameEngine = new EgretGameEngine();
		HashMap<String, Object> options = getGameOptions();
		gameEngine.game_engine_set_options(options);
		gameEngine.game_engine_set_loading_view(new GameLoadingView(this));

		gameEngine.game_engine_init(this);// !!! 初始化egret游戏引擎

		gameEngineView = gameEngine.game_engine_get_view(); // !!!获取游戏ui实例
		final IGameExternalInterface externalInterface = gameEngine
				.game_engine_get_externalInterface();// !!! 获取游戏交互实例
		// The interface is started before the game callbacks are registered on it.
		externalInterface.run();
		externalInterface.addCallBack("Snap",
				new IGameExternalInterface.IGameExternalInterfaceCallBack() {

					@Override
					public void callBack(String str) {
						getScreenShot();
					}
				});
		externalInterface.addCallBack("getSid",
				new IGameExternalInterface.IGameExternalInterfaceCallBack() {

					@Override
					public void callBack(String str) {
						// Replies through the same "getSid" name with "id,serverUrl", for example
						// id "a1" and URL "S" give "a1,S".
						String value = String.format("%s,%s", client.id,
								client.serverUrl);
						externalInterface.call("getSid", value);
					}
				});
		externalInterface.addCallBack("Share",
				new IGameExternalInterface.IGameExternalInterfaceCallBack() {

					@Override
					public void callBack(String type) {
						share(type);
					}
				});
		externalInterface.addCallBack("Logout",
				new IGameExternalInterface.IGameExternalInterfaceCallBack() {

					@Override
					public void callBack(String isError) {
						// Only the exact string "true" counts as an error logout; anything else,
						// including null, is a normal one.
						logout("true".equals(isError));
					}
				});
		// Replaces the login layout, so logout has to set that layout again before initLogin can
		// find its views.
		setContentView(gameEngineView);
	}

	/**
	 * 获取游戏参数
	 * 
	 * @return
	 */
	private HashMap<String, Object> getGameOptions() {
		// Values are read from the fields at call time, so loaderUrl reflects what loadVersion set
		// before login.
		HashMap<String, Object> options = new HashMap<String, Object>();
		options.put("egret.runtime.egretRoot", egretRoot);

		options.put("egret.runtime.gameId", gameId);
		options.put("egret.runtime.loaderUrl", loaderUrl);
		options.put("egret.runtime.updateUrl", updateUrl);
		return options;
	}

	/**
	 * 设置游戏加载地址
	 * 
	 * @param mode
	 */
	private void setLoaderUrl(int mode) {
		// Mode 1 keeps the current URLs, mode 2 empties both, and any other mode loads the bundled
		// zip with an empty update URL.
		switch (mode) {
		case 1:
			break;
		case 2:
			loaderUrl = "";
			updateUrl = "";
			break;
		default:
			// zip包
			loaderUrl = EGRET_PUBLISH_ZIP;
			updateUrl = "";
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The engine only exists after a successful login, hence the null checks here and in
		// onResume.
		if (gameEngine != null){
			gameEngine.game_engine_onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (gameEngine != null){
			gameEngine.game_engine_onResume();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Two presses within 1500 ms exit: presses at 0 and 1200 ms quit, while presses at 0
			// and 2000 ms only restart the window with a new hint.
			if (System.currentTimeMillis() - lastBackPress < 1500) {
				if (gameEngine != null){
					gameEngine.game_engine_onStop();
				}
				if (client != null) {
					client.dispose();
				}
				finish();
			} else {
				lastBackPress = System.currentTimeMillis();
				Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show();
			}
			consumed = true;
			break;
		default:
			consumed = super.onKeyDown(keyCode, event);
			break;
		}
		return consumed;
	}

	private long lastBackPress = 0;

	/**
	 * Parsing does network I/O, so it runs on a new thread and only hands results to the UI
	 * through mHandler.
	 */
	private void loadVersion() {
		Thread thread = new Thread() {
			public void run() {
				version = parseVersion();
				// A missing "c" attribute yields an empty string rather than null under DOM, so
				// only a parse or I/O failure triggers a retry.
				if (version != null) {
					loaderUrl = updateUrl + version;
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							initLogin(true);
						}
					});
				} else if (!isFinishing()) {
					// On failure it waits 3000 ms, shows a retry message and starts a fresh
					// thread; retries stop once the activity is finishing.
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							showMsg("读取版本信息失败，正在重试");
							loadVersion();
						}
					}, 3000);
				}
			}
		};
		thread.start();
	}

	/**
	 * Runs on the worker thread; returns attribute "c" of the root element, or null if building,
	 * parsing or reading fails.
	 */
	public String parseVersion() {
		String res = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// 禁止DOCTYPE，防止外部实体注入；解析器不支持时沿用默认设置
			try {
				// If the parser rejects this feature, the error is logged and parsing continues
				// with default settings.
				factory.setFeature(
						"http://apache.org/xml/features/disallow-doctype-decl",
						true);
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(versionUrl);
			Element rootElement = doc.getDocumentElement();
			final String serverVersion = rootElement.getAttribute("a");
			// A version mismatch only offers a download dialog; it does not block login, and "c"
			// is still returned.
			if (!serverVersion.equals(getString(R.string.version))) {
				final String msg = rootElement.getTextContent().trim();
				mHandler.post(new Runnable() {
					public void run() {
						new AlertDialog.Builder(aobi.this)
								.setTitle("发现新版本：" + serverVersion)
								.setMessage(msg)
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Intent intent = new Intent();
												intent.setAction("android.intent.action.VIEW");
												Uri content_url = Uri
														.parse(getString(R.string.download_url));
												intent.setData(content_url);
												startActivity(intent);
											}
										}).setNegativeButton("取消", null).show();
					}
				});
			}
			res = rootElement.getAttribute("c");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return res;
	}

	private void getScreenShot() {
		FrameLayout fl = (FrameLayout) gameEngineView;
		// Expects the engine view to be a FrameLayout whose child at index 1 is the GLSurfaceView.
		GLSurfaceView glView = (GLSurfaceView) fl.getChildAt(1);
		// glReadPixels needs the current GL context, so the capture is queued onto the GL thread.
		glView.queueEvent(new Runnable() {
			public void run() {
				saveFrame();
			}
		});
	}

	/*
	 * Reads the current GL frame, flips it vertically and saves it as a JPEG
	 * in the external storage "aobi" directory. Always returns null.
	 */
	private String saveFrame() {
		int w = gameEngineView.getWidth();
		int h = gameEngineView.getHeight();
		// Four bytes per RGBA pixel, for example 720 by 1280 gives 3,686,400 bytes.
		ByteBuffer buf = ByteBuffer.allocateDirect(w * h * 4);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		GLES10.glReadPixels(0, 0, w, h, GLES10.GL_RGBA, GLES10.GL_UNSIGNED_BYTE,
				buf);
		buf.rewind();

		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.copyPixelsFromBuffer(buf);
		Matrix matrix = new Matrix();
		// GL returns rows bottom-up, so the bitmap is mirrored vertically to become upright.
		matrix.postScale(1f, -1f);
		Bitmap flipped = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
				bmp.getHeight(), matrix, true);
		try {
			File appDir = new File(Environment.getExternalStorageDirectory(),
					"aobi");
			if (!appDir.exists()) {
				appDir.mkdir();
			}
			// The millisecond timestamp gives each snapshot its own file name.
			String fileName = "snap" + System.currentTimeMillis() + ".jpg";
			File file = new File(appDir, fileName);
			try {
				FileOutputStream fos = new FileOutputStream(file);
				flipped.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// 通知图库更新
			this.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
			// Set only after the file is written, so share works only with a picture that was
			// actually saved.
			lastPicUrl = file.getPath();
			// Tells the game where the picture went, calling from the GL thread.
			gameEngine.game_engine_get_externalInterface().call(
					"SaveComplete", lastPicUrl);

			// Toasts need the UI thread, and this code runs on the GL thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(aobi.this,
							"图片已保存到" + aobi.this.lastPicUrl,
							Toast.LENGTH_LONG).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private void share(String app) {
		if (lastPicUrl == null) {
			return;
		}
		// Sends a fixed promotional text along with the last saved picture.
		initShareIntent(ShareAppConfig.getConfig(app),
				"快来下载手机版奥比岛小助手，Show出你的魔力时装吧！\nhttp://short.example/app",
				lastPicUrl);
	}

	/**
	 * 分享图片
	 * 
	 * @param app
	 *            分享应用配置
	 * @param msg
	 *            分享内容
	 * @param imagePath
	 *            图片路径
	 */
	private void initShareIntent(ShareAppConfig app, String msg,
			String imagePath) {

		boolean found = false;
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/*");

		PackageManager packageManager = getPackageManager();
		// Lists every activity that accepts an image share, so the chosen app can be picked out of
		// them.
		List<ResolveInfo> resInfo = packageManager.queryIntentActivities(share,
				0);

		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				// The first activity whose lowercased package or class name contains the
				// configured fragment wins.
				if (info.activityInfo.packageName.toLowerCase().contains(
						app.packageName)
						|| info.activityInfo.name.toLowerCase().contains(
								app.packageName)) {
					// For this one entry the text goes in a custom extra instead of EXTRA_TEXT.
					if (app.name.equals("WeChat")) {
						share.putExtra("Kdescription", msg);
					} else {
						share.putExtra(Intent.EXTRA_TEXT, msg);
					}

					share.putExtra(Intent.EXTRA_STREAM,
							Uri.fromFile(new File(imagePath)));
					// Restricting the intent to that package makes the chooser offer only the
					// matched app.
					share.setPackage(info.activityInfo.packageName);
					found = true;
					break;
				}
			}
			if (!found) {
				Toast.makeText(this,
						String.format("你还没有安装%s哦", app.cnName),
						Toast.LENGTH_SHORT).show();
				return;
			}
			// If no activity accepts an image share at all, the method ends without a message.
			startActivity(Intent.createChooser(share, "奥比分享"));
		}
	}

	/**
	 * 退出登录
	 * @param isError
	 */
	private void logout(boolean isError) {
		// A normal logout clears the saved credentials; an error logout keeps them and only tells
		// the user the connection was lost.
		gameEngine.game_engine_onStop();
		if (!isError) {
			clearUser();
		} else {
			Toast.makeText(this, "链接中断！返回登陆界面", Toast.LENGTH_SHORT).show();
		}
		setContentView(R.layout.login_activity);
		initLogin(false);
	}
}
