/*
 * A full-screen translucent dialog that edits one line or block of text with the soft keyboard.
 * The constructor only stores the caller's title, starting text and numeric codes, and onCreate
 * builds the views from them. onCreate maps the type, flag and return codes to Android input types
 * and IME options, applies a length limit, and schedules the keyboard to appear. When the shared
 * DialogEditListener reports an editor action, onEditAction hides the keyboard and then has the
 * dialog hidden on the UI thread.
 */
package org.egret.egretframeworknative.input;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.egret.egretframeworknative.egretjni.InputEditText;
import org.egret.egretframeworknative.engine.EgretNativeUI;

public class EditBoxDialog extends Dialog implements DialogEditListener.EditActionCallback {

	/**
	 * Codes accepted in inputType; onCreate's switch turns each one into an Android InputType
	 * class, and any other value leaves inputClass unchanged.
	 */
	private final int typeText = 0;
	private final int typeEmail = 1;
	private final int typeNumeric = 2;
	private final int typePhone = 3;
	private final int typeUri = 4;
	private final int typeDecimal = 5;
	private final int typePlain = 6;

	/**
	 * Codes accepted in returnType; each selects one EditorInfo IME action, and unknown codes fall
	 * back to IME_ACTION_NONE.
	 */
	private final int actionNone = 0;
	private final int actionDone = 1;
	private final int actionSend = 2;
	private final int actionSearch = 3;
	private final int actionGo = 4;

	/**
	 * Codes accepted in inputFlag; a switch picks exactly one, so they are alternatives and not
	 * bits that combine.
	 */
	private final int flagPassword = 0;
	private final int flagNoSuggestions = 1;
	private final int flagCapWords = 2;
	private final int flagCapSentences = 3;
	private final int flagCapCharacters = 4;

	private final String title;
	private final String text;
	private final int inputType;
	private final int inputFlag;
	private final int returnType;
	private final int maxLength;
	/**
	 * Filled in by onCreate's switches and combined into the single value given to setInputType.
	 */
	private int inputClass;
	private int inputVariation;
	private boolean multiline;

	/**
	 * Created in onCreate, so the keyboard methods below need onCreate to have run first, or they
	 * dereference null.
	 */
	EditText editText;
	TextView titleView;

	public EditBoxDialog(Context context, String title, String text, int inputType, int inputFlag, int returnType, int maxLength) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.title = title;
		this.text = text;
		this.inputType = inputType;
		this.inputFlag = inputFlag;
		this.returnType = returnType;
		this.maxLength = maxLength;
	}

	/**
	 * Converts density-independent pixels to device pixels with rounding; at density 2.0, 10 dp
	 * gives 20 px, and at 1.5, 10 dp gives 15 px.
	 */
	private int dpToPx(float dp) {
		return Math.round(dp * this.getContext().getResources().getDisplayMetrics().density);
	}

	final void showSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, 0);
	}

	/**
	 * Uses editText's window token, so it must run while the view is still attached to the dialog
	 * window.
	 */
	private void hideSoftKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * Hides the keyboard first, while editText still has a window token, and only then queues
	 * HideDialogTask on the UI thread.
	 */
	@Override
	public void onEditAction() {
		hideSoftKeyboard();
		EgretNativeUI.runOnUIThread(new HideDialogTask(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// semi-transparent black background
		getWindow().setBackgroundDrawable(new ColorDrawable(0x80000000));

		// A vertical column: the title first, then the edit field, both with 10 dp side margins
		// and filling the whole window.
		LinearLayout layout = new LinearLayout(this.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setOnTouchListener(new DialogTouchListener(this));

		LinearLayout.LayoutParams params;
		params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

		titleView = new TextView(this.getContext());
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		titleParams.leftMargin = titleParams.rightMargin = dpToPx(10);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		layout.addView(titleView, titleParams);

		editText = new InputEditText(this.getContext());
		LinearLayout.LayoutParams editParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		editParams.leftMargin = editParams.rightMargin = dpToPx(10);
		layout.addView(editText, editParams);

		setContentView(layout, params);

		// Fullscreen is added after setContentView so that the dialog window also hides the status
		// bar.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		titleView.setText(title);
		editText.setText(text);
		
		// Example: typeEmail (1) gives TYPE_CLASS_TEXT with the email-address variation, so the
		// keyboard offers an email layout.
		switch (inputType) {
		case typeText:
			inputClass = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			break;
		case typeEmail:
			inputClass = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case typeNumeric:
			inputClass = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
			break;
		case typePhone:
			inputClass = InputType.TYPE_CLASS_PHONE;
			break;
		case typeUri:
			inputClass = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
			break;
		case typeDecimal:
			inputClass = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
			break;

		case typePlain:
			inputClass = InputType.TYPE_CLASS_TEXT;
			break;
		}
		if (multiline) {
			inputClass |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		editText.setInputType(inputClass | inputVariation);

		switch (inputFlag) {
		case flagPassword:
			inputVariation = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
			break;
		case flagNoSuggestions:
			inputVariation = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			break;
		case flagCapWords:
			inputVariation = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
			break;
		case flagCapSentences:
			inputVariation = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
			break;
		case flagCapCharacters:
			inputVariation = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
			break;
		}
		// The final input type is the chosen class ORed with the chosen flag; for example,
		// typePlain with flagCapWords gives plain text that capitalises each word.
		editText.setInputType(inputVariation | inputClass);

		// The action is ORed into the options the view already has, not set in place of them.
		int imeOptions = editText.getImeOptions();
		switch (returnType) {
		case actionNone:
			editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_NONE);
			break;
		case actionSearch:
			editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEARCH);
			break;
		case actionGo:
			editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_GO);
			break;
		case actionSend:
			editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_SEND);
			break;
		case actionDone:
			editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_DONE);
			break;
		default:
			editText.setImeOptions(imeOptions | EditorInfo.IME_ACTION_NONE);
			break;
		}

		// A limit of zero or less adds no filter, so the length is unlimited; with 10,
		// LengthFilter drops any characters past the tenth.
		if (maxLength > 0) {
			InputFilter[] filterArray = new InputFilter[1];
			filterArray[0] = new InputFilter.LengthFilter(maxLength);
			editText.setFilters(filterArray);
		}
		// The Handler is bound to the thread running onCreate, and the 200 ms delay lets the
		// dialog window appear before the keyboard is requested.
		new Handler().postDelayed(new ShowKeyboardTask(this), 200);
		// One listener object serves both editor actions and text changes, and it is given this
		// dialog so that an action reaches onEditAction.
		DialogEditListener listener = new DialogEditListener(editText, this);
		editText.setOnEditorActionListener(listener);
		editText.addTextChangedListener(listener);
	}
}
