package com.zalnevia.iiqeok

import android.view.ViewGroup
import android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
import androidx.lifecycle.Lifecycle
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val app = RuntimeEnvironment.getApplication() as MainApplication
  /**
   * getJSBundleFile is protected on ReactNativeHost, so reflection is used to read the path the
   * app's host would load.
   */
  private val bundleFile = ReactNativeHost::class.java.getDeclaredMethod("getJSBundleFile").apply { isAccessible = true }

  @Test
  fun startsReactOnTheNewerInstalledPack() {
    // Before any pack is written, the host picks no file.
    assertNull(bundleFile.invoke(app.reactNativeHost))
    HKPassResourcePackStore.packFile(app).apply { parentFile!!.mkdirs() }.writeText("pack")
    // The pack and its newer meta are written before launch, so they must already be chosen when
    // React first starts.
    HKPassResourcePackStore.writeMeta(app, "20250101000000", "0123456789abcdef0123456789abcdef")

    val activity = launchMainActivity()

    assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    assertTrue(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is ReactRootView)
    val packages = app.reactNativeHost.reactInstanceManager.packages
    assertTrue(packages.any { it is MainReactPackage } && packages.any { it is HKPassPackage })
    assertEquals(HKPassResourcePackStore.packFile(app).absolutePath, bundleFile.invoke(app.reactNativeHost))
  }

  @Test
  fun setsTheNavigationBarStyleOfTheCurrentActivity() {
    val activity = launchMainActivity()
    // Resuming this context with the activity makes it the current activity that the module
    // styles.
    val context = ReactApplicationContext(app).apply { onHostResume(activity) }
    val bars = module("HKPassSystemBars", context) as HKPassSystemBarsModule
    val window = activity.window

    assertEquals("resolve" to null, call { bars.setNavigationBarStyle("#112233", true, it) })
    // The six hex digits become the opaque colour 0xFF112233 for both the bar and its divider,
    // with contrast enforcement switched off. Light true sets the light-bar appearance flag.
    assertEquals(0xFF112233.toInt(), window.navigationBarColor)
    assertEquals(0xFF112233.toInt(), window.navigationBarDividerColor)
    assertFalse(window.isNavigationBarContrastEnforced)
    assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_NAVIGATION_BARS)

    // A colour name is accepted as well, and light false clears that flag.
    assertEquals("resolve" to null, call { bars.setNavigationBarStyle("white", false, it) })
    assertEquals(0, window.insetsController!!.systemBarsAppearance and APPEARANCE_LIGHT_NAVIGATION_BARS)
    assertEquals("reject" to "E_INVALID_COLOR", call { bars.setNavigationBarStyle("#12345", false, it) })
    // The value -1 is the opaque white set by the previous call, so the rejected colour changed
    // nothing.
    assertEquals(-1, window.navigationBarColor)
  }

  @Test
  fun navigationBarStyleNeedsAnActivity() {
    // The default context was never resumed with an activity, so there is no window to style.
    val bars = module("HKPassSystemBars") as HKPassSystemBarsModule
    assertEquals("reject" to "E_NO_ACTIVITY", call { bars.setNavigationBarStyle("#112233", true, it) })
  }
}
