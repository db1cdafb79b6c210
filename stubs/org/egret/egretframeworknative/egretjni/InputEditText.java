package org.egret.egretframeworknative.egretjni;

import android.content.Context;
import android.text.InputFilter;
import android.widget.EditText;

/**
 * Stand-in for the engine's EditText: one with a settable maximum length, 0 or less for none.
 */
public class InputEditText extends EditText {

	public InputEditText(Context context) {
		super(context);
	}

	public void setTextMaxLength(int maxLength) {
		setFilters(maxLength > 0 ? new InputFilter[] { new InputFilter.LengthFilter(maxLength) } : new InputFilter[0]);
	}
}
