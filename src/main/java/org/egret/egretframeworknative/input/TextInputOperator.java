/*
 * Opens text input for the native engine in one of two ways, chosen by the JSON parameters sent
 * with each request. openIMEKeyboard2 parses those parameters into EditBoxParams and replaces
 * their text with the engine's current content. Type 0 uses a single reusable InputEditText that
 * stays unfocusable until it is needed, and any other type shows EditBoxDialog. The context is
 * held weakly, so each method that needs it first checks whether it is still there. Typed text and
 * deletions flow back through EGTJniShell.
 */
package org.egret.egretframeworknative.input;

import android.content.Context;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;

import org.egret.egretframeworknative.EGTJniShell;
import org.egret.egretframeworknative.GL2JNIView;
import org.egret.egretframeworknative.Logger;
import org.egret.egretframeworknative.egretjni.EditorActionHandler;
import org.egret.egretframeworknative.egretjni.InputEditText;
import org.egret.egretframeworknative.engine.EgretNativeUI;
import org.json.JSONException;
import org.json.JSONObject;

public class TextInputOperator {
	private int maxLength = -1;
	/**
	 * Remembers the type of the last request so that isFullscreenMode2 can report dialog mode (1)
	 * without querying the IME.
	 */
	private int inputType = 0;
	/**
	 * A weak reference, so this object does not keep the context alive; get() returns null once
	 * the context has been collected.
	 */
	public WeakReference contextRef;
	public InputEditText editText;
	public EditorActionHandler textWatcher;

	/**
	 * If the context is already gone, createEditText returns early and editText stays null.
	 */
	public TextInputOperator(Context c) {
		contextRef = new WeakReference(c);
		createEditText();
	}
	
	/**
	 * Requires a live context and an editText that accepts focus; if requestFocus returns false,
	 * nothing is shown.
	 */
	private void openKeyboard(EditBoxParams ebp) {
		Context context = (Context) contextRef.get();
		if (context == null) {
			Logger.error("TextInpuOperator", "openIMEKeyboard(String):context is lost");
			return;
		}
		if (editText != null) {
			editText.setFocusable(true);
		}

		if (editText != null && editText.requestFocus()) {
			// The watcher is detached while the text is reset and refilled, so the reset fires
			// none of its callbacks; it is then given the same starting text before being attached
			// again.
			editText.removeTextChangedListener(textWatcher);
			editText.setText("");
			editText.append(ebp.text);
			textWatcher.setText(ebp.text);
			editText.addTextChangedListener(textWatcher);

			Logger.post(new OpenImeTask(this, context));
			Logger.debug("GL2JNIView", "showSoftInput");
		}
		
	}
	
	/**
	 * Sleeps 200 ms on the calling thread, the same delay the dialog waits before asking for the
	 * keyboard, and then tells the engine that the keyboard is shown.
	 */
	private void openEditDialog(EditBoxParams ebp) {
		if(contextRef.get() != null) {
			EgretNativeUI.showEditBoxDialog((Context)contextRef.get(), ebp.title,ebp.text,ebp.inputMode,ebp.inputFlag,ebp.returnType,ebp.maxLength);
			try {
            	Thread.sleep(200);
            } catch (Exception e) {
            	e.printStackTrace();
            }
            EGTJniShell.handleKeyboardDidShow();
		} else {
			Logger.error("TextInpuOperator", "openEditDialog : context is lost");
		}
	}

	private void createEditText() {
		Context context = (Context) contextRef.get();
		if (context == null) {
			Logger.error("TextInpuOperator", "createEditText:context is lost");
			return;
		}

		ViewGroup.LayoutParams lParam = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		editText = new InputEditText(context);
		editText.setLayoutParams(lParam);

		textWatcher = new EditorActionHandler();
		editText.setOnEditorActionListener(textWatcher);

		// The field stays unfocusable until openKeyboard makes it focusable for a type 0 request.
		editText.setFocusable(false);
	}

	public InputEditText getEditText() {
		return editText;
	}

	/**
	 * Needs editText to exist, which means the context was still alive when the constructor ran.
	 */
	public void setMaxLength(int len) {
		maxLength = len;
		editText.setTextMaxLength(maxLength);
	}

	/**
	 * Bad JSON gives null and the request is ignored. The JSON text is always replaced by the
	 * engine's current content.
	 */
	public void openIMEKeyboard2(String paramString) {
		Logger.debug("TextInpuOperator", "openIMEKeyboard()");
		EditBoxParams ebp = EditBoxParams.parse(paramString);
		if (ebp != null) {
			ebp.text = EGTJniShell.getContentText();
			inputType = ebp.type;
			if (ebp.type == 0) {
				openKeyboard(ebp);
			}
			else {
				openEditDialog(ebp);
			}
		}

	}
	
	

	public void closeIMEKeyboard() {
		Logger.debug("TextInpuOperator","closeIMEKeyboard");
		if (editText == null)
			return;
		// Closing is queued only when an object is registered under "ui_handler"; otherwise the
		// keyboard stays as it is.
		GL2JNIView glHandler = (GL2JNIView) Logger.get("ui_handler");
		if (glHandler != null) {
			EgretNativeUI.runOnUIThread(new CloseImeTask(this));
		}
		Logger.debug("TextInpuOperator","HideSoftInput");
	}

	public void insertText(final String paramString) {
		EGTJniShell.insertText(paramString);
	}

	public void deleteBackward() {
		EGTJniShell.deleteBackward();
	}

	/**
	 * Dialog requests (type 1) always count as fullscreen; type 0 asks the input method, and
	 * without an editText the answer is false.
	 */
	public boolean isFullscreenMode2() {
		if (inputType == 1) {
			return true;
		}
		else {
			if (editText != null) {
	            InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				return imm.isFullscreenMode();
	        }
		}
		return false;
	}

	public void finishInput() {
		EGTJniShell.handleKeyboardFinish();
	}
	
	static class EditBoxParams {
		
		public String title;
		public String text;
		public int returnType;
		public int inputMode;
		public int type;
		public int inputFlag;
		public int maxLength;

		/**
		 * Returns null instead of a partly filled object when any key is missing or has the wrong
		 * type.
		 */
		static EditBoxParams parse(String param) {
			EditBoxParams result = new EditBoxParams();
			if (result.parseJson(param)) {
				return result;
			}
			return null;
		}

		/**
		 * All seven keys are required, because getInt and getString throw JSONException for a
		 * missing key and the method then returns false.
		 */
		boolean parseJson(String param) {
			try {
				JSONObject jsonObject = new JSONObject(new String(param.getBytes("utf-8")));
				type = jsonObject.getInt("type");
				text = jsonObject.getString("text");
				title = jsonObject.getString("title");
				inputMode = jsonObject.getInt("inputMode");
				inputFlag = jsonObject.getInt("inputFlag");
				returnType = jsonObject.getInt("returnType");
				maxLength = jsonObject.getInt("maxLength");
				
				return true;
			} catch (JSONException jse) {
				jse.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
