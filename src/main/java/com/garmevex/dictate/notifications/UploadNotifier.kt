/*
 * Posts an auto-cancelling upload notification whose title and text come from string resources, on
 * the upload channel. It always uses the same tag and id 729, so each call replaces the previous
 * upload notification instead of stacking.
 */
package com.garmevex.dictate.notifications

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.rules.domain.helper.LoggerDelegate

@SuppressLint("InlinedApi")
fun showUploadNotification(
  context: Context,
  @StringRes title: Int,
  @StringRes message: Int
) {
  val notificationManager =
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  val builder = NotificationCompat.Builder(context)
  val channelType = "com.garmevex.notifications.upload"
  // The channel is created or refreshed before its id is set on the builder, because on API 26+
  // posting requires the channel to exist.
  ensureChannel(context, channelType)
  builder.setChannelId(channelType)
  // Title and message arrive as resource ids and are resolved here; an id with no string resource
  // makes getString throw.
  builder.setContentTitle(context.resources.getString(title))
  builder.setContentText(context.resources.getString(message))
  builder.setAutoCancel(true)
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    builder.setPriority(NotificationManager.IMPORTANCE_HIGH)
  } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
    builder.setPriority(Notification.PRIORITY_MAX)
  }

  val resourceId = R.mipmap.ic_launcher
  try {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setSmallIcon(R.drawable.ic_cloud_upload_24dp)
    } else {
      builder.setSmallIcon(resourceId)
    }
  } catch (e: Exception) {
    // If setting the cloud icon fails, the exception goes to the logger emitter when one is set,
    // and the launcher icon is used instead.
    LoggerDelegate.emitter?.invoke(e)
    builder.setSmallIcon(resourceId)
  }

  notificationManager.notify(
    "com.garmevex.dictate",
    729,
    builder.build()
  )
}
