/*
 * Posts a single connection-error notification that opens ConfigurationActivity, vibrates, and
 * plays the default notification sound. The static errorVolley flag is shared by every instance
 * and blocks repeats: notify acts only while the flag is 0 and then sets it to 1, so another alert
 * appears only after setErrorVolley(0).
 */
package helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.draravia.ConfigurationActivity;
import com.draravia.R;

public class NotificationApp {

	/**
	 * 0 lets the next notify post; 1 means an alert has already been posted.
	 */
	private static int errorVolley = 0;

	private static final String CHANNEL_ID = "error_volley";

	public void notify(Context context) {
		if (errorVolley == 0){
			errorVolley = 1;
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			Intent intent = new Intent(context, ConfigurationActivity.class);

			int flag = 0;
			//Android 12
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				// From API 31 a PendingIntent must declare its mutability; older versions pass no
				// flags.
				flag = PendingIntent.FLAG_MUTABLE;
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flag);

			// From Android 8 a notification shows only on an existing channel. The channel makes no
			// sound of its own, as the sound is played separately below.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.not_connected_server), NotificationManager.IMPORTANCE_DEFAULT);
				// The channel has no sound of its own because the sound is played separately
				// below.
				channel.setSound(null, null);
				// Android reads this array as alternating off and on durations in milliseconds,
				// beginning with a delay.
				channel.setVibrationPattern(new long[] { 150, 300, 150, 600 });
				manager.createNotificationChannel(channel);
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
			builder.setContentTitle(context.getString(R.string.app_name));
			builder.setContentText(context.getString(R.string.error_volley));
			builder.setSmallIcon(R.drawable.ic_alert);
			builder.setContentIntent(pendingIntent);
			Notification notification = builder.build();
			notification.vibrate = new long[] { 150, 300, 150, 600 };
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			// The icon resource id doubles as the notification id, so a later post replaces this
			// notification instead of stacking.
			manager.notify(R.drawable.ic_alert, notification);
			// Sound errors are swallowed so a failed sound leaves the posted notification in
			// place.
			try {
				Uri som = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				Ringtone toque = RingtoneManager.getRingtone(context, som);
				toque.play();
			} catch (Exception e) {}
		}
	}

	public static int getErrorVolley() {
		return errorVolley;
	}

	public static void setErrorVolley(int errorVolley) {
		NotificationApp.errorVolley = errorVolley;
	}
}
