/*
 * Relays an alarm's extras to a new-task launch of SubMainActivity marked isScreenIntent, so the
 * note opens as the alarm screen from a context that has no activity of its own.
 */
package notepad.alarmnote;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by NotificationClass, it opens the note as the alarm screen; SubMainActivity stops it
 * once that screen is up.
 */
public class AlarmService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent screenIntent=new Intent(this, SubMainActivity.class);
		// Copies NAME and intentId from NotificationClass's intent, so the screen opens the same
		// note.
		screenIntent.putExtras(intent);
		screenIntent.putExtra("isScreenIntent", true);
		// A service is not an activity, and starting an activity from it without a new task
		// throws.
		screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(screenIntent);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
