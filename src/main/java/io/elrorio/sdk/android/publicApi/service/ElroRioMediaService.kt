/*
 * Started-only service that puts itself in the foreground with an ongoing notification whose title
 * comes from a string extra. onCreate registers a low-importance notification channel on API 26+.
 * Each onStartCommand either stops the service (on a null intent, ACTION_STOP or a missing extra)
 * or rebuilds the notification with the app's own icon and hands it to ForegroundServiceCompat.
 * onDestroy leaves the foreground state through the same helper before the service is torn down.
 * Tapping the notification reopens the app through its launch intent.
 */
package io.elrorio.sdk.android.publicApi.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.graphics.drawable.toBitmap
import io.elrorio.internal.ForegroundServiceCompat
import io.elrorio.sdk.android.R

class ElroRioMediaService : Service() {
	private val channelId = "ElroRioMediaPlaybackServiceChannel"
	private var contentTitle: String? = null

	override fun onCreate() {
		super.onCreate()
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val serviceChannel = NotificationChannel(
				channelId,
				"Media Playback Service",
				NotificationManager.IMPORTANCE_LOW
			)

			val manager = getSystemService(NotificationManager::class.java)
			manager?.createNotificationChannel(serviceChannel)
		}
	}

	/**
	 * Returning null means clients can only start this service, never bind to it.
	 */
	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onDestroy() {
		ForegroundServiceCompat.stopForeground(this)
		super.onDestroy()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		// START_NOT_STICKY tells the system not to recreate the service after it is killed, so a
		// stop request or a null intent ends it for good.
		if (intent == null || intent.action == ACTION_STOP) {
			stopSelf()
			return START_NOT_STICKY
		}
		// The title is read under the key "config" as a plain string; if it is absent, the service
		// stops instead of showing an untitled notification.
		val stringExtra =
			intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE) ?: return START_NOT_STICKY.also { stopSelf() }

		contentTitle = stringExtra
		val bitmap = packageManager.getApplicationIcon(packageName).toBitmap()
		// On API 26 and below the app icon is scaled down to the large-icon size; later versions
		// pass the full bitmap through unchanged.
		val largeIcon: Bitmap? = when {
			Build.VERSION.SDK_INT <= Build.VERSION_CODES.O -> {
				// The large icon is only shrunk up to API 26
				@Suppress("DEPRECATION")
				NotificationCompat.reduceLargeIconSize(this, bitmap)
			}
			else -> bitmap
		}

		val smallIcon = R.drawable.ic_play_sdk
		val builder = NotificationCompat.Builder(this, channelId)
			.setContentTitle(contentTitle)
			.setSmallIcon(smallIcon)
			.setLargeIcon(largeIcon)
			.setOngoing(true)

		val notification = builder.configureOpenAppOnNotificationClick(this)
			.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFAULT)
			.build()

		ForegroundServiceCompat.startForeground(this, notification)
		return START_NOT_STICKY
	}

	companion object {
		const val ACTION_STOP = "ACTION_STOP"
		const val EXTRA_NOTIFICATION_MESSAGE = "config"
	}
}

/**
 * Adds a tap action that opens the app's launch activity. If the package has no launch intent, the
 * builder is returned without a content intent. Request code 0 with FLAG_UPDATE_CURRENT reuses the
 * same PendingIntent on every rebuild, and FLAG_IMMUTABLE is required from API 31.
 */
private fun NotificationCompat.Builder.configureOpenAppOnNotificationClick(service: Service): NotificationCompat.Builder {
	val applicationLaunchIntent = service.packageManager.getLaunchIntentForPackage(service.packageName)
	if (applicationLaunchIntent != null) {
		applicationLaunchIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
		val pendingIntent = PendingIntent.getActivity(
			service,
			0,
			applicationLaunchIntent,
			PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
		)
		setContentIntent(pendingIntent)
	}
	return this
}
