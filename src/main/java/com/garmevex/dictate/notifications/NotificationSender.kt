/*
 * Posts a dismissible notification with the given title and message on the default channel,
 * optionally vibrating and tinting the icon. It is tagged with a fixed string and identified by
 * the hash of messageId, so posting twice with the same messageId replaces the earlier
 * notification instead of adding another.
 */
package com.garmevex.dictate.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate

@SuppressLint("InlinedApi")
fun showNotification(
  context: Context,
  messageId: String,
  title: String,
  message: String,
  vibrate: Boolean,
  accentColor: Int = Color.WHITE
) {
  val notificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val channelType = "com.garmevex.notification.default"
  // On API 26+ a notification needs an existing channel, so ensureChannel runs before the builder
  // uses the id.
  ensureChannel(context, channelType)
  val builder = NotificationCompat.Builder(context, channelType)
  builder.setContentTitle(title)
  builder.setContentText(message)
  builder.setAutoCancel(true)

  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
  } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    builder.setPriority(Notification.PRIORITY_MAX)
  }

  if (vibrate) {
    // The pattern waits 1000 ms, then vibrates for 500 ms.
    builder.setVibrate(longArrayOf(1000, 500))
  }

  val resourceId = R.mipmap.ic_launcher
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setSmallIcon(R.drawable.ic_cloud_upload_24dp)
      // The default value means no accent color was requested.
      if (accentColor != Color.WHITE) {
        builder.setColor(accentColor)
      }
    } else {
      builder.setSmallIcon(resourceId)
    }
  } catch (e: Exception) {
    // If setting the icon or colour throws, the exception goes to the logger emitter when one is
    // set, and the launcher icon is used so the notification still has a small icon.
    LoggerDelegate.emitter?.invoke(e)
    builder.setSmallIcon(resourceId)
  }

  // Different messageId strings with the same hashCode share one slot and replace each other.
  notificationManager.notify(
    "com.garmevex.dictate",
    messageId.hashCode(),
    builder.build()
  )
}
