/*
 * Posts sync notices through one app-wide notification channel. The constructor registers the
 * channel on Android O and newer. showNotification builds an auto-cancelling notice on that
 * channel and posts it under a new id. The id counter lives in the companion, so all instances
 * share it and a new notice never replaces an earlier one.
 */
package com.lormetor.gastoscompartidos.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.lormetor.gastoscompartidos.R
import java.util.concurrent.atomic.AtomicInteger

/** Publica los avisos de la sincronización en su propio canal. */
class NotificationHelper(private val context: Context) {
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        // Channels only exist from API 26 on. On older versions the builder ignores the channel
        // id, so there is nothing to register.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Actividad de los grupos", NotificationManager.IMPORTANCE_DEFAULT))
        }
    }

    fun showNotification(title: String, message: String) {
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setAutoCancel(true)
            .build()
        // incrementAndGet starts at 1 and gives each call a distinct id, even when calls come from
        // several threads.
        manager.notify(nextId.incrementAndGet(), notification)
    }

    private companion object {
        const val CHANNEL_ID = "gastos_compartidos"
        val nextId = AtomicInteger()
    }
}
