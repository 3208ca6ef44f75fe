/*
 * Sets the activity's status bar colour and its light or dark icon style. The style is chosen in
 * order: a per-destination style when a destination is given, else one built from an explicit
 * colour and light flag when both are given, else a flavor-dependent default. Product.isFlavored
 * picks between build variants in each branch. The chosen style then sets the light-status-bar
 * flag on API 23+ and the window's bar background colour.
 */
package com.garmevex.dictate.statusbar

import android.os.Build
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.navigation.NavDestination
import com.garmevex.beacon.dictate.R
import com.garmevex.dictate.ui.activity.ThemedActivity

/**
 * Updates the current status bar color and content.
 *
 * Different destinations have different status bar configurations (change of color and/or dark/light content).
 */
fun ThemedActivity.updateStatusBarColorIfNeeded(destination: NavDestination?, color: Int? = null, isLightStatusBar: Boolean? = null) {
  // Gather the color / theme by fragment.
  val theme = destination?.let { styleForDestination(it) }
    ?: styleFromColor(color, isLightStatusBar)
    ?: defaultStyle()

  // The light-status-bar flag needs API 23 (M), so below that only the colour is changed.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    // Update the status bar content.
    val flags = window.decorView.systemUiVisibility
    if (theme.isLightStatusBar()) {
      window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    } else if (flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR != 0) {
      // xor clears the bit here only because the check above guarantees it is set; without that
      // check, xor would turn it on.
      window.decorView.systemUiVisibility = flags xor View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
  }

  // Check if color has been set.
  if (theme.color() == null) {
    // A null style colour clears the translucent and bar-background flags and sets the colour to
    // 0, which is fully transparent.
    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    window.clearFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    window.statusBarColor = 0
    return
  }

  // Update the status bar color.
  window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
  // An explicit color argument wins even when a destination chose the style; otherwise the style's
  // value is treated as a colour resource id and resolved with ContextCompat.getColor.
  if (color != null) {
    window.statusBarColor = color
  } else {
    window.statusBarColor = ContextCompat.getColor(this, theme.color()!!)
  }
}

/**
 * Every destination id maps to a style, with unknown ids falling back to defaultStyle(), so a
 * non-null destination always decides the style. Within each destination the flavor checks run in
 * order and the first match wins.
 */
private fun styleForDestination(destination: NavDestination): StatusBarStyle {
  return when (destination.id) {
    R.id.authFragment -> {
      // For example, on the auth screen a DICTATE build gets the auth gradient colour with the
      // light flag cleared, while any flavor not listed gets white with the light flag set.
      if (Product.isFlavored(Product.DICTATE, Product.STAT, Product.ASDON, Product.CAPPAGH)) {
        StatusBarStyle(R.color.colorAuthBottomGradient, false)
      } else {
        StatusBarStyle(android.R.color.white, true)
      }
    }
    R.id.recorderFragment -> {
      if (Product.isFlavored(Product.SSC)) {
        StatusBarStyle(R.color.recoveryButtonTextColor, false)
      } else if (Product.isFlavored(Product.BEACON)) {
        StatusBarStyle(R.color.timelineGridColor, false)
      } else if (Product.isFlavored(Product.SPEECH_WRITE)) {
        StatusBarStyle(R.color.timelineBackground, false)
      } else if (Product.isFlavored(Product.CAPPAGH)) {
        StatusBarStyle(R.color.recorderBackground, false)
      } else {
        StatusBarStyle(R.color.colorPrimaryDark, false)
      }
    }
    R.id.contactMailFragment -> StatusBarStyle(R.color.white, true)
    R.id.registerSecurityPinFragment -> {
      if (Product.isFlavored(Product.BEACON)) {
        StatusBarStyle(R.color.playAccentDarkColor, false)
      } else if (Product.isFlavored(Product.GALWAY_CLINIC)) {
        StatusBarStyle(R.color.colorPrimaryDark, false)
      } else if (Product.isFlavored(Product.SPEECH_WRITE)) {
        StatusBarStyle(R.color.timelineBackground, false)
      } else if (Product.isFlavored(Product.CAPPAGH)) {
        StatusBarStyle(R.color.timelineBackground, false)
      } else {
        StatusBarStyle(R.color.colorAuthTopGradient, false)
      }
    }
    R.id.signatureFragment -> StatusBarStyle(R.color.colorBackgroundSecondary, true)
    else -> defaultStyle()
  }
}

/**
 * Returns a style only when both arguments are given; if either is null the caller falls through
 * to defaultStyle(). BEACON, SPEECH_WRITE and CAPPAGH builds always get the light flag, whatever
 * isLightStatusBar says.
 */
private fun styleFromColor(color: Int?, isLightStatusBar: Boolean?): StatusBarStyle? {
  if (color != null && isLightStatusBar != null) {
    return if (Product.isFlavored(Product.BEACON, Product.SPEECH_WRITE, Product.CAPPAGH)) {
      StatusBarStyle(color, true)
    } else {
      StatusBarStyle(color, isLightStatusBar)
    }
  }
  return null
}

/**
 * Used when there is no destination and no complete colour pair. BEACON, SPEECH_WRITE and CAPPAGH
 * share the secondary background with the light flag, ASDON uses the dark accent, and every other
 * flavor uses colorPrimaryDark.
 */
private fun defaultStyle(): StatusBarStyle {
  return if (Product.isFlavored(Product.BEACON, Product.SPEECH_WRITE, Product.CAPPAGH)) {
    StatusBarStyle(R.color.colorBackgroundSecondary, true)
  } else if (Product.isFlavored(Product.ASDON)) {
    StatusBarStyle(R.color.playAccentDarkColor, false)
  } else {
    StatusBarStyle(R.color.colorPrimaryDark, false)
  }
}
