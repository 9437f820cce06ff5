/*
 * Robolectric tests of the note screen: new notes, loading and rewriting files in the app's files
 * directory, deletion behind a confirm dialog, and the interstitial shown after leaving. A note is
 * a UTF-8 file whose name comes in the NAME extra; open() writes one and launches the activity on
 * it. Pausing the activity is what saves, so the tests call pause() before checking files. read()
 * and click() are shared with AlarmTest.
 */
package notepad.alarmnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SubMainActivityTest {
	/**
	 * Has the same shape as the names given to new notes: 8 digits, an underscore, 9 digits.
	 */
	static final String NOTE = "20260101_120000000.txt";

	/**
	 * Each test starts with this directory empty, which the file counts below assume.
	 */
	static File filesDir() {
		return RuntimeEnvironment.getApplication().getFilesDir();
	}

	/**
	 * Reads the whole file unchanged, so the assertions compare exact text, including trailing
	 * spaces.
	 */
	static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	/** Writes NOTE and opens it as a note is opened: by its file name in the NAME extra. */
	static ActivityController<SubMainActivity> open(String text) throws Exception {
		// Overwrites any earlier note of the same name.
		Files.write(new File(filesDir(), NOTE).toPath(), text.getBytes(StandardCharsets.UTF_8));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubMainActivity.class).putExtra("NAME", NOTE);
		// setup() runs through resume, so the fields are already loaded when this returns.
		return Robolectric.buildActivity(SubMainActivity.class, intent).setup();
	}

	/** Clicks a button of the dialog on screen. */
	static void click(int which) {
		// Idling first lets a dialog shown through a fragment appear, and idling again lets the
		// click's follow-up work run.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startOpensTheLauncherActivityOnAnEmptyNewNote() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(SubMainActivity.class.getName(), launch.getComponent().getClassName());
		SubMainActivity activity = Robolectric.buildActivity(SubMainActivity.class, launch).setup().get();
		// A new note's title stays editable.
		assertTrue(activity.eTxtTitle.isEnabled() && activity.eTxtTitle.isFocusable());
		assertEquals("", activity.eTxtTitle.getText().toString() + activity.eTxtContent.getText());
	}

	@Test
	public void newNoteIsSavedUnderTheTimeUnlessBothFieldsAreEmpty() throws Exception {
		// A new note left with both fields empty writes no file.
		Robolectric.buildActivity(SubMainActivity.class).setup().pause();
		assertEquals(0, filesDir().listFiles().length);

		SubMainActivity activity = Robolectric.buildActivity(SubMainActivity.class).setup().get();
		activity.eTxtTitle.setText("Shopping");
		activity.eTxtContent.setText("milk\neggs");
		shadowOf(activity).clickMenuItem(R.id.action_save);
		assertTrue(activity.isFinishing());
		File[] files = filesDir().listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("\\d{8}_\\d{9}\\.txt"));
		// A note without an alarm has no AlarmKey line: the title, a newline, then the content.
		assertEquals("Shopping\nmilk\neggs", read(files[0]));
	}

	@Test
	public void recreatedNewNoteKeepsItsFileAndEditableTitle() throws Exception {
		// Recreation must keep writing to the same file, not start a second one.
		ActivityController<SubMainActivity> controller = Robolectric.buildActivity(SubMainActivity.class).setup();
		controller.get().eTxtTitle.setText("Turned");
		controller.recreate();
		assertTrue(controller.get().eTxtTitle.isEnabled());
		controller.get().eTxtContent.setText("around");
		controller.pause();
		File[] files = filesDir().listFiles();
		assertEquals(1, files.length);
		assertEquals("Turned\naround", read(files[0]));

		// Deleting after a second recreation must still find the note saved on the earlier pause.
		controller.resume().recreate();
		shadowOf(controller.get()).clickMenuItem(R.id.action_del);
		click(DialogInterface.BUTTON_POSITIVE);
		// The file must stay gone even though pausing normally saves.
		controller.pause();
		assertEquals(0, filesDir().listFiles().length);
	}

	@Test
	public void noteIsLoadedAndRewrittenUnderItsNameWithItsAlarmKey() throws Exception {
		// Opened with an AlarmKey line first, which must survive the rewrite.
		ActivityController<SubMainActivity> controller = open("AlarmKey=2030/1/2 09:30\nTitle\nBody");
		SubMainActivity activity = controller.get();
		assertEquals("Title", activity.eTxtTitle.getText().toString());
		assertEquals("Body", activity.eTxtContent.getText().toString());
		// A loaded note's title is read-only.
		assertFalse(activity.eTxtTitle.isEnabled());

		activity.eTxtContent.setText("Body, edited");
		controller.pause();
		// One file: the rewrite keeps the note's own name rather than making a new timestamped
		// one.
		assertEquals(1, filesDir().listFiles().length);
		assertEquals("AlarmKey=2030/1/2 09:30\nTitle\nBody, edited", read(new File(filesDir(), NOTE)));
	}

	@Test
	public void noteWithoutTextGivesTheReadErrorToast() throws Exception {
		// A title line with no text after it counts as unreadable.
		open("Title only\n");
		assertEquals("File read error!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteAsksAndOnlyYesRemovesTheNote() throws Exception {
		ActivityController<SubMainActivity> controller = open("Title\nBody");
		SubMainActivity activity = controller.get();
		shadowOf(activity).clickMenuItem(R.id.action_del);
		// No closes only the dialog, and the file stays as it was.
		click(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		assertEquals("Title\nBody", read(new File(filesDir(), NOTE)));

		shadowOf(activity).clickMenuItem(R.id.action_del);
		click(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		// Checked after pause, the step at which a note would otherwise be saved.
		controller.pause();
		assertEquals(0, filesDir().listFiles().length);
	}

	@Test
	public void yesRemovesANewNoteThatWasAlreadySavedOnLeaving() {
		ActivityController<SubMainActivity> controller = Robolectric.buildActivity(SubMainActivity.class).setup();
		controller.get().eTxtTitle.setText("Draft");
		// The pause saves the new note, so Yes must remove a file that already exists.
		controller.pause().resume();
		assertEquals(1, filesDir().listFiles().length);
		shadowOf(controller.get()).clickMenuItem(R.id.action_del);
		click(DialogInterface.BUTTON_POSITIVE);
		controller.pause();
		assertEquals(0, filesDir().listFiles().length);
	}

	@Test
	public void interstitialIsShownOnTheSixthLeave() {
		ActivityController<SubMainActivity> controller = Robolectric.buildActivity(SubMainActivity.class).setup();
		controller.get().eTxtTitle.setText("Ads");
		// Each check runs before that round's pause, so after five leaves no ad has opened and the
		// sixth pause opens one.
		for (int leave = 1; leave <= 6; leave++) {
			// InterstitialAd's show() calls onAdOpened at once, and the test finds that call in
			// the "debug" log.
			assertFalse(ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("onAdOpened()")));
			controller.pause().resume();
		}
		assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(log -> log.msg.equals("onAdOpened()")));
	}
}
