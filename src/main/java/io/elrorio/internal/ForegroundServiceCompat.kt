/*
 * Puts a service into the foreground and takes it out again, with the media-playback service type
 * where the platform supports one.
 */
package io.elrorio.internal

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.ServiceCompat

/**
 * Puts a service in the foreground as media playback, on every API level.
 */
object ForegroundServiceCompat {
    private const val NOTIFICATION_ID = 4711

    fun startForeground(service: Service, notification: Notification) {
        // The media-playback type exists only from API 29 (Q); older levels pass 0, which means no
        // type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0
        ServiceCompat.startForeground(service, NOTIFICATION_ID, notification, type)
    }

    fun stopForeground(service: Service) {
        // STOP_FOREGROUND_REMOVE also removes the notification shown while in the foreground.
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE)
    }
}
