/*
 * Turns an alarm broadcast into a notification and an alarm screen. The broadcast's selectName and
 * intentId become a NAME/intentId intent for SubMainActivity, which serves as both the
 * notification's tap target and AlarmService's extras. intentId is both the notification id and
 * the PendingIntent request code, so separate alarms keep separate notifications.
 */
package notepad.alarmnote;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the alarm set in SubMainActivity.setAlarm: posts a notification that opens the note,
 * then starts AlarmService, which shows the alarm screen.
 */
public class NotificationClass extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// When the extra is missing this gives 0, so every such alarm shares notification id 0 and
		// one PendingIntent slot.
		int intentId=intent.getIntExtra("intentId", 0);
		Intent noteIntent=new Intent(context, SubMainActivity.class);
		noteIntent.putExtra("NAME", intent.getStringExtra("selectName"));
		noteIntent.putExtra("intentId", intentId);
		// FLAG_UPDATE_CURRENT makes a PendingIntent already held for this request code take the
		// new extras instead of keeping old ones.
		PendingIntent pendingIntent=PendingIntent.getActivity(context, intentId,
				noteIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(intentId, new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.icon_alarm_msg_3)
				.setContentTitle(intent.getStringExtra("title"))
				.setContentIntent(pendingIntent)
				.build());

		// The service opens the alarm screen.
		Intent serviceIntent=new Intent(context, AlarmService.class);
		// Passes on NAME and intentId; AlarmService then adds isScreenIntent.
		serviceIntent.putExtras(noteIntent);
		context.startService(serviceIntent);
	}
}
