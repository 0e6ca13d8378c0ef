/*
 * Stand-in for the GridPasswordView library, which no registry serves: a six-digit numeric
 * entry with only the members this app calls. Not the library's code.
 */
package com.amberwhitesky.pwd;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class GridPasswordView extends EditText {

	public interface OnPasswordChangedListener {
		void onChanged(String psw);

		void onMaxLength(String psw);
	}

	private static final int LENGTH = 6;

	public GridPasswordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		setFilters(new InputFilter[] { new InputFilter.LengthFilter(LENGTH) });
	}

	public void setOnPasswordChangedListener(final OnPasswordChangedListener listener) {
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				String psw = s.toString();
				listener.onChanged(psw);
				if (psw.length() == LENGTH) {
					listener.onMaxLength(psw);
				}
			}
		});
	}
}
