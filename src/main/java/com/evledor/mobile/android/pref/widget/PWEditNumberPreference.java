package com.evledor.mobile.android.pref.widget;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * Preference to display and edit a number (android.preference twin of PWXEditNumberPreference).
 */
public class PWEditNumberPreference extends PWEditTextPreference {

	/**
	 * Handle the value as a decimal or a whole number.
	 */
	public enum NumberType {
		DECIMAL,
		WHOLE
	}

	private NumberType numberType = NumberType.WHOLE;

	public PWEditNumberPreference(final Context context) {
		super(context);
		setNumberType(NumberType.WHOLE);
	}

	public PWEditNumberPreference(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setNumberType(NumberType.WHOLE);
	}

	public void setNumberType(NumberType type) {
		numberType = type;
		int inputType = InputType.TYPE_CLASS_NUMBER;
		if (NumberType.DECIMAL == type)
			inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
		getEditText().setRawInputType(inputType);
		if (getText() != null)
			setText(getText());
	}

	/**
	 * Set the text from a number; a WHOLE number drops its fraction ("7.9" gives "7"). Text that
	 * is not a number is kept as it is.
	 */
	public void setNumberText(String number) {
		setText(number);
	}

	@Override
	public void setText(String text) {
		super.setText(formatNumber(text));
	}

	private String formatNumber(String number) {
		if (number == null)
			return null;
		try {
			Double val = Double.valueOf(number.trim());
			return NumberType.DECIMAL == numberType ? val.toString() : String.valueOf(val.longValue());
		} catch (NumberFormatException nx) {
			return number;
		}
	}
}
