/*
 * Lets JS set the navigation bar color and whether its icons are dark, and resolves the promise
 * only after the window is updated on the UI thread. The color is parsed first, so bad input is
 * rejected before any UI work, and icon darkness is set through one of two API-level paths.
 */
package com.zalnevia.iiqeok

import android.graphics.Color
import android.os.Build
import android.view.View
import android.view.WindowInsetsController
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class HKPassSystemBarsModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "HKPassSystemBars"

  @ReactMethod
  fun setNavigationBarStyle(
    backgroundColor: String,
    darkContent: Boolean,
    promise: Promise,
  ) {
    val activity = currentActivity

    if (activity == null) {
      promise.reject("E_NO_ACTIVITY", "Cannot update system bars without an active Activity")
      return
    }

    // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
    // IllegalArgumentException otherwise.
    val color =
      try {
        Color.parseColor(backgroundColor)
      } catch (error: IllegalArgumentException) {
        promise.reject("E_INVALID_COLOR", error)
        return
      }

    // Window attributes must change on the UI thread, so the promise is settled inside this block.
    activity.runOnUiThread {
      try {
        val window = activity.window
        window.navigationBarColor = color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          // Without this, Android Q and later may draw a contrast scrim over the chosen color.
          window.isNavigationBarContrastEnforced = false
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          window.navigationBarDividerColor = color
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val appearance =
            if (darkContent) {
              WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            } else {
              0
            }
          // The mask limits the change to the light-navigation flag. Passing 0 clears it, and the
          // result is light icons.
          window.insetsController?.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          // From O up to R, the light flag is toggled as one bit of the existing visibility flags
          // and the other bits are left intact; below O the icons are not changed.
          val visibility = window.decorView.systemUiVisibility
          window.decorView.systemUiVisibility =
            if (darkContent) {
              visibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
              visibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            }
        }

        promise.resolve(null)
      } catch (error: Throwable) {
        promise.reject("E_SYSTEM_BARS", error)
      }
    }
  }
}
