package com.evledor.offshore.dwnld;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

/**
 * Makes a list row checkable by forwarding Checkable calls to its CheckedTextView child. With no
 * such child, isChecked is false and setChecked and toggle do nothing.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {

	private static final String TAG = CheckableLinearLayout.class.getSimpleName();
	private CheckedTextView checkedTextView ;
		
	public CheckableLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	} // constructor


	/**
	 * Get the check status of the child check textview
	 * @return true - checked; false- otherwise
	 */
	@Override
	public boolean isChecked() {

		boolean isChecked = ((null!=checkedTextView) && (checkedTextView.isChecked()));
		return isChecked;

	} // isChecked


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		//Scan the children of the LinearLayout for CheckedTextView widget
		int childCount = getChildCount();
		// Only direct children are scanned. If several are CheckedTextViews, the last one found is
		// used.
		for(int ii = 0 ; ii < childCount; ++ii) {
			View childAt = getChildAt(ii);
			if(childAt instanceof CheckedTextView) {
				checkedTextView = ((CheckedTextView) childAt);
			} // if
		} // for(ii = 0...

	} // onFinishInflate



	@Override
	public void setChecked(boolean checked) {
		if(null!=checkedTextView) {
			checkedTextView.setChecked(checked);
		} // if
	} // setChecked


	@Override
	public void toggle() {
		if(null!=checkedTextView) {
			checkedTextView.toggle();
		} // if
	} // toggle

} // class CheckableLinearLayout
