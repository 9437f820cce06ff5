/*
 * Robolectric tests that drive the alarm path end to end. setAlarm picks a date and a time through
 * the dialogs, and goOff fires the PendingIntent held by AlarmManager. The tests then follow the
 * notification, the started AlarmService and the activity it launches. Dialog fragments and click
 * handlers run through the main looper, so idle() has to follow each click before the next dialog
 * or result can be seen.
 */
package notepad.alarmnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric builds a fresh application for each test, so notifications from one test don't
	 * reach another.
	 */
	NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Runs main-looper work that is still queued, such as the fragment transaction of a dialog's
	 * show().
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives null when nothing is scheduled; peeking leaves the alarm in place, so goOff can read
	 * it twice.
	 */
	ShadowAlarmManager.ScheduledAlarm scheduled() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/**
	 * Finds the dialog by the tag SubMainActivity shows it under; a missing tag gives a
	 * NullPointerException here.
	 */
	static Dialog dialog(SubMainActivity activity, String tag) {
		return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/** On a new note titled Dentist, picks 2030/1/2 in the date dialog and 09:30 in the time dialog. */
	SubMainActivity setAlarm() {
		// Started with no NAME extra, so this is a new note.
		SubMainActivity activity = Robolectric.buildActivity(SubMainActivity.class).setup().get();
		activity.eTxtTitle.setText("Dentist");
		shadowOf(activity).clickMenuItem(R.id.action_alarm);
		idle();
		DatePickerDialog date = (DatePickerDialog) dialog(activity, "datePicker");
		// Checks that DatePick starts at today's date.
		assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), date.getDatePicker().getDayOfMonth());
		// Calendar.JANUARY is 0, matching the dialog's zero-based months.
		date.updateDate(2030, Calendar.JANUARY, 2);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		TimePickerDialog time = (TimePickerDialog) dialog(activity, "timePicker");
		// 24-hour values: 9 and 30 give 09:30.
		time.updateTime(9, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return activity;
	}

	/** Sets the alarm and lets it go off: AlarmManager's PendingIntent reaches NotificationClass. */
	int goOff() throws Exception {
		setAlarm();
		// Delivers the broadcast to NotificationClass, as AlarmManager would at triggerAtTime.
		scheduled().operation.send();
		idle();
		// -1 marks a missing extra, unlike NotificationClass's default of 0.
		return shadowOf(scheduled().operation).getSavedIntent().getIntExtra("intentId", -1);
	}

	@Test
	public void alarmIsSetForTheChosenMinuteAndTheNoteKeepsIt() throws Exception {
		SubMainActivity activity = setAlarm();
		Calendar expected = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so the expected trigger is exactly 09:30:00.000
		// in the default time zone.
		expected.clear();
		expected.set(2030, Calendar.JANUARY, 2, 9, 30);
		assertEquals(expected.getTimeInMillis(), scheduled().triggerAtTime);
		// Wall-clock time that also wakes the device.
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled().type);
		assertEquals("[2030/1/2 09:30] Alarm set", ShadowToast.getTextOfLatestToast());
		// The note file holds an AlarmKey line, the title, then the content; the untouched content
		// is saved as a single space.
		assertEquals("AlarmKey=2030/1/2 09:30\nDentist\n ", SubMainActivityTest.read(new File(app.getFilesDir(), activity.selectName)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void alarmPostsTheNotificationAndOpensTheAlarmScreen() throws Exception {
		int intentId = goOff();
		assertEquals("Dentist", shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle());
		assertEquals(intentId, nm.getActiveNotifications()[0].getId());

		// Robolectric records started services without running them, so the test starts
		// AlarmService by hand.
		Intent service = shadowOf(app).getNextStartedService();
		// Flags 0, startId 1.
		Robolectric.buildService(AlarmService.class, service).create().startCommand(0, 1);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		// The first screen checks the Yes path; the same screen intent is reused below for No.
		SubMainActivity yes = Robolectric.buildActivity(SubMainActivity.class, screen).setup().get();
		assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		// Vibration and an alert titled with the note mark the alarm screen.
		assertTrue(shadowOf(yes.vib).isVibrating());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Dentist", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
		// Yes stops the vibration, clears the notification and leaves the note open.
		SubMainActivityTest.click(DialogInterface.BUTTON_POSITIVE);
		assertFalse(shadowOf(yes.vib).isVibrating());
		assertEquals(0, nm.getActiveNotifications().length);
		assertFalse(yes.isFinishing());

		// A second alarm screen from the same intent, for the No path, which also closes it.
		SubMainActivity no = Robolectric.buildActivity(SubMainActivity.class, screen).setup().get();
		assertTrue(shadowOf(no.vib).isVibrating());
		SubMainActivityTest.click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(shadowOf(no.vib).isVibrating());
		assertTrue(no.isFinishing());
	}

	@Test
	public void openingTheNoteFromItsNotificationRemovesIt() throws Exception {
		goOff();
		// The notification's tap target, carrying NAME and intentId without isScreenIntent.
		Intent open = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
		SubMainActivity activity = Robolectric.buildActivity(SubMainActivity.class, open).setup().get();
		assertEquals("Dentist", activity.eTxtTitle.getText().toString());
		assertEquals(0, nm.getActiveNotifications().length);
	}
}
