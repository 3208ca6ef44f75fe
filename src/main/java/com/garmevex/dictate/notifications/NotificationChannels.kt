/*
 * Creates or refreshes the Android notification channel whose id is the given type string. Its
 * title, description and importance come from three parallel lookups keyed on that id. An existing
 * channel only gets its name and description updated before it is registered again. A new channel
 * also gets private lock-screen visibility and, for the recorder-stopped type with alerts enabled,
 * red lights, a bundled sound and vibration. Callers pass the same id to the notification builder,
 * so this must run before a notification is posted on that channel.
 */
package com.garmevex.dictate.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.statusbar.FeatureFlags

@SuppressLint("NewApi")
fun ensureChannel(context: Context, type: String) {
  // Channels exist only from API 26 (O), so earlier devices need no setup and the function simply
  // returns.
  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

  // If the service is not a NotificationManager, the function returns silently rather than
  // throwing.
  val notificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      ?: return

  // Each of the three when blocks must list the same six ids, because an id missing from any of
  // them throws IllegalArgumentException; adding a channel type means extending all three.
  val titleId =
    when (type) {
      "com.garmevex.notifications.upload" -> R.string.recorder_service_channel
      "com.garmevex.notifications.sync" -> R.string.sync_service_channel
      "com.garmevex.notification.default" -> R.string.service_notification_channel
      "com.garmevex.notifications.recorder" -> R.string.upload_service_channel
      "com.garmevex.notifications.recorder.stopped" -> R.string.recorder_status_service_channel
      "com.garmevex.notifications.monitor" -> R.string.monitor_service
      else -> throw IllegalArgumentException("Type for $type not found, aborting")
    }

  val descriptionId =
    when (type) {
      "com.garmevex.notifications.upload" -> R.string.recorder_service_channel_desc
      "com.garmevex.notifications.sync" -> R.string.sync_service_channel_desc
      "com.garmevex.notification.default" -> R.string.service_notification_channel_desc
      "com.garmevex.notifications.recorder" -> R.string.upload_service_channel_desc
      "com.garmevex.notifications.recorder.stopped" ->
        R.string.recorder_status_service_channel_desc
      "com.garmevex.notifications.monitor" -> R.string.service_monitor_desc
      else -> throw IllegalArgumentException("Type for $type not found, aborting")
    }

  // Importance is used only when a channel is first created; the update path below never passes it
  // on, so changing a value here does not alter a channel that already exists on a device.
  val importance =
    when (type) {
      "com.garmevex.notifications.upload" -> NotificationManager.IMPORTANCE_MIN
      "com.garmevex.notifications.sync" -> NotificationManager.IMPORTANCE_NONE
      "com.garmevex.notification.default" -> NotificationManager.IMPORTANCE_DEFAULT
      "com.garmevex.notifications.recorder" -> NotificationManager.IMPORTANCE_MIN
      "com.garmevex.notifications.recorder.stopped" -> NotificationManager.IMPORTANCE_HIGH
      "com.garmevex.notifications.monitor" -> NotificationManager.IMPORTANCE_MIN
      else -> throw IllegalArgumentException("Type for $type not found, aborting")
    }

  val name = context.resources.getString(titleId)
  val description = context.resources.getString(descriptionId)

  // Looking up by id lets repeated calls, such as one per posted notification, reuse the channel
  // instead of building a new one.
  val existingChannel = notificationManager.getNotificationChannel(type)
  if (existingChannel != null) {
    // Name and description are re-read from resources on every call, so a locale change reaches
    // the existing channel when it is registered again.
    if (existingChannel.name != name) existingChannel.name = name
    if (existingChannel.description != description) existingChannel.description = description
    notificationManager.createNotificationChannel(existingChannel)
    return
  }

  // The type string doubles as the channel id, the same value callers give to
  // NotificationCompat.Builder.
  val notificationChannel = NotificationChannel(type, name, importance)
  notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
  notificationChannel.description = description
  // Only the recorder-stopped channel gets lights, sound and vibration, and only if
  // FeatureFlags.alertsEnabled() holds when the channel is first created; an existing channel
  // takes the early return, so toggling the flag later does not change it.
  if (type == "com.garmevex.notifications.recorder.stopped" && FeatureFlags.alertsEnabled()) {
    notificationChannel.lightColor = Color.RED
    notificationChannel.enableLights(true)
    val packageName = context.packageName
    // Builds an android.resource URI that points to a raw sound bundled in this app's own package.
    val uri = Uri.parse("android.resource://" + packageName + "/" + R.raw.recorder_stopped)
    notificationChannel.setSound(
      uri,
      AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
        .build()
    )
    // The pattern alternates off and on durations in milliseconds: no initial delay, then three
    // 100 ms pulses separated by 100 ms pauses.
    notificationChannel.vibrationPattern = longArrayOf(0, 100, 100, 100, 100, 100)
  }
  notificationManager.createNotificationChannel(notificationChannel)
}
