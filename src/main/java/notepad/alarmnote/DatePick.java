/*
 * Builds a DatePickerDialog that starts at the current year, month and day, with SubMainActivity
 * as its OnDateSetListener, so the chosen date goes straight to that activity.
 */
package notepad.alarmnote;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;

/**
 * The dialog starts at today's date and reports to the host activity, which then shows the time
 * picker. It must be shown from SubMainActivity, or the cast fails.
 */
public class DatePick extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar mCalendar=Calendar.getInstance();
		return new DatePickerDialog(getActivity(),
				(SubMainActivity)getActivity(),
				mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
	}
}
