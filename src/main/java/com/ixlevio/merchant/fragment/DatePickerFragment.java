/*
 * Date dialog that opens on today's date and writes the chosen date as yyyy-MM-dd into a TextView
 * of the hosting activity. Only the TextView's id is kept, in the fragment arguments, so a
 * fragment recreated through the empty constructor still finds the same view.
 */
package com.ixlevio.merchant.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/**
 * 日期选择：选中的日期以yyyy-MM-dd写入指定的TextView（其id保存在参数中，画面重建后仍写入同一个TextView）
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	private static final String ARG_DATE_VIEW_ID = "dateViewId";

	/** 画面重建时Android用此构造方法重新生成 */
	public DatePickerFragment() {
	}

	/**
	 * Storing the id instead of the view lets the arguments survive recreation; the view must have
	 * an id set.
	 */
	public DatePickerFragment(TextView dateView) {
		Bundle args = new Bundle();
		args.putInt(ARG_DATE_VIEW_ID, dateView.getId());
		setArguments(args);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar c = Calendar.getInstance();
		return new DatePickerDialog(getActivity(), this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
		// Looks the view up in whichever activity hosts the fragment now, so that activity's
		// layout must contain the id.
		TextView dateView = (TextView) getActivity().findViewById(getArguments().getInt(ARG_DATE_VIEW_ID));
		// DatePicker months are zero-based, so month index 2 is written as "03".
		dateView.setText(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
	}
}
