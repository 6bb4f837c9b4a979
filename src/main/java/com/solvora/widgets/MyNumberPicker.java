/*
 * Combines an editable text field with minus and plus buttons to pick an integer within optional
 * bounds. Typed text is parsed into currentValue and turns red when it is out of range. The
 * buttons step currentValue and write it back to the field, which reruns that parsing and
 * coloring.
 */
package com.solvora.widgets;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.solvora.R;

public class MyNumberPicker extends FrameLayout implements TextWatcher,
		View.OnClickListener, View.OnLongClickListener {

	/**
	 * Bounds default to the full int range, so without the setters every value counts as in range.
	 */
	private int MIN_VALUE = Integer.MIN_VALUE;
	private int MAX_VALUE = Integer.MAX_VALUE;
	private int currentValue = 0;
	EditText valueEditor;

	public MyNumberPicker(Context context) {
		super(context);
		init();
	}

	public MyNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();

	}

	private void init() {
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.view_number_picker, null);

		Button bminus = (Button) view.findViewById(R.id.idbtMinus);
		bminus.setOnClickListener(this);
		bminus.setOnLongClickListener(this);
		Button bplus = (Button) view.findViewById(R.id.idbtPlus);
		bplus.setOnClickListener(this);
		bplus.setOnLongClickListener(this);

		valueEditor = (EditText) view.findViewById(R.id.idetPickerValue);
		valueEditor.addTextChangedListener(this);
		addView(view);
	}

	/**
	 * Changing a bound does not recheck or recolor the shown value; that happens only on the next
	 * text change.
	 */
	public void setMaxValue(int max) {
		MAX_VALUE = max;
	}

	public void setMinValue(int min) {
		MIN_VALUE = min;
	}

	public int getCurretValue() {
		return currentValue;
	}

	// Out-of-range values are shown in red
	@Override
	public void afterTextChanged(Editable editable) {
		String value = editable.toString();
		if (value.length() == 0) {
			valueEditor.setTextColor(Color.BLACK);
		} else {
			// The typed value is stored even when out of range; the bounds only decide the text
			// color.
			currentValue = Integer.parseInt(value);
			if (currentValue > MAX_VALUE || currentValue < MIN_VALUE) {
				valueEditor.setTextColor(Color.RED);
			} else {
				valueEditor.setTextColor(Color.BLACK);
			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.idbtMinus:
			changeValue(false);
			break;
		case R.id.idbtPlus:
			changeValue(true);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	private void changeValue(boolean isaddOne) {

		// Each step is guarded by its bound, so with MAX_VALUE 10 a value of 10 stays 10, while a
		// typed 15 can still step down to 14.
		if (isaddOne) {
			if (currentValue < MAX_VALUE)
				currentValue++;
		} else {
			if (currentValue > MIN_VALUE)
				currentValue--;
		}
		updateValue();

	}

	private void updateValue() {
		// setText fires afterTextChanged, which parses the string back and refreshes the color.
		valueEditor.setText("" + currentValue);
	}

	public void setcurrentValue(int currentValue) {
		this.currentValue = currentValue;
		updateValue();
	}

}
