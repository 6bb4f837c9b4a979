/*
 * Date picker dialog that keeps one title on screen: the title field, set by default or through
 * setPermanentTitle, is reapplied after every date change.
 */
package com.solvora.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class MyDatePickerDialog extends DatePickerDialog {
	private CharSequence title="Select Birthday";

	public MyDatePickerDialog(Context context, OnDateSetListener callBack,
			int year, int monthOfYear, int dayOfMonth) {
		super(context, callBack, year, monthOfYear, dayOfMonth);

		setTitle(title);
	}

	public void setPermanentTitle(CharSequence title) {

		// Stored before setTitle so that later onDateChanged calls reapply this title instead of
		// the default.
		this.title = title;
		setTitle(title);
	}

	// Restores the fixed title, which the dialog replaces on each date change
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		setTitle(title);
	}

}
