package com.zalnevia.iiqeok

import android.os.StrictMode
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.soloader.SoLoader
import com.facebook.soloader.SoSource
import java.io.File
import org.mockito.Mockito
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * Stands in for React Native's JS engine, Hermes, an Android-native library that cannot load on a
 * JVM: SoLoader is told that libhermes* is loaded and that no other native library is found.
 */
private object HermesStandIn : SoSource() {
  override fun loadLibrary(soName: String, loadFlags: Int, threadPolicy: StrictMode.ThreadPolicy?) =
      if (soName.startsWith("libhermes")) LOAD_RESULT_LOADED else LOAD_RESULT_NOT_FOUND

  override fun unpackLibrary(soName: String): File? = null
}

/** Launches MainActivity as Android does, its JS engine answered by [HermesStandIn]. */
fun launchMainActivity(): MainActivity {
  val app = RuntimeEnvironment.getApplication()
  // Robolectric leaves the native library folder unset, and SoLoader needs one.
  app.applicationInfo.nativeLibraryDir = app.getDir("lib", 0).path
  SoLoader.init(app, false)
  SoLoader.prependSoSource(HermesStandIn)
  return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** The native module that the app's JavaScript looks up by [name]. */
fun module(name: String, context: ReactApplicationContext = ReactApplicationContext(RuntimeEnvironment.getApplication())): NativeModule =
    HKPassPackage().createNativeModules(context).single { it.name == name }

/** Plays the JavaScript caller: how [method] settled its promise, "resolve" with the value or "reject" with the code. */
fun call(method: (Promise) -> Unit): Pair<String, Any?> =
    Mockito.mockingDetails(Mockito.mock(Promise::class.java).also(method)).invocations.single()
        .let { it.method.name to it.arguments[0] }
