/*
 * Shows a time picker preset to the current hour and minute in the device's 12 or 24-hour setting,
 * and sends the chosen time to the hosting SubMainActivity, which the cast requires as host; this
 * fragment's own onTimeSet is not given to the dialog and does nothing.
 */
package notepad.alarmnote;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerFragment extends DialogFragment implements
TimePickerDialog.OnTimeSetListener{
	long setTime;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Calendar mCalendar=Calendar.getInstance();
		int mHour=mCalendar.get(Calendar.HOUR_OF_DAY);
		int mMinute=mCalendar.get(Calendar.MINUTE);
		return new TimePickerDialog(getActivity(),
				(SubMainActivity)getActivity(),
				mHour,
				mMinute,
				DateFormat.is24HourFormat(getActivity()));
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	}

}
