/*
 * Checks when HKPassResourcePackStore gives React Native the installed pack instead of the
 * embedded bundle, and how it reads the embedded version. Each case builds a context whose assets
 * hold a chosen JSON text. The pack file and meta are written in the real app's files folder.
 */
package com.zalnevia.iiqeok

import android.content.ContextWrapper
import android.content.res.AssetManager
import com.zalnevia.iiqeok.HKPassResourcePackStore.readEmbeddedVersion
import com.zalnevia.iiqeok.HKPassResourcePackStore.resolveBundleFile
import java.io.FileNotFoundException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HKPassResourcePackStoreTest {
  private val app = RuntimeEnvironment.getApplication()
  private val md5 = "0123456789abcdef0123456789abcdef"

  /** The app as the JavaScript build would ship it: [resourcePackJson] as its embedded metadata asset, or none. */
  private fun embedding(resourcePackJson: String?) = object : ContextWrapper(app) {
    // Every call on the mock answers with a new stream over the JSON, or throws
    // FileNotFoundException when it is null, so whichever asset the store opens reads this text.
    override fun getAssets(): AssetManager =
        Mockito.mock(AssetManager::class.java) { resourcePackJson?.byteInputStream() ?: throw FileNotFoundException() }
  }

  @Test
  fun servesOnlyARecordedPackNewerThanTheEmbeddedBundle() {
    val context = embedding("""{"version": "20250101000000"}""")
    val pack = HKPassResourcePackStore.packFile(app).apply { parentFile!!.mkdirs() }
    // A meta version newer than the embedded one is not enough on its own, because the pack file
    // does not exist yet.
    HKPassResourcePackStore.writeMeta(app, "20250101000001", md5)
    assertNull(resolveBundleFile(context))

    pack.writeText("pack")
    assertEquals(pack.absolutePath, resolveBundleFile(context))
    // An equal version and then an older one both fall back to the embedded bundle. So does a
    // present file once its meta is cleared.
    HKPassResourcePackStore.writeMeta(app, "20250101000000", md5)
    assertNull(resolveBundleFile(context))
    HKPassResourcePackStore.writeMeta(app, "20241231235959", md5)
    assertNull(resolveBundleFile(context))
    HKPassResourcePackStore.clearMeta(app)
    assertNull(resolveBundleFile(context))
  }

  @Test
  fun embeddedVersionIsZeroUnlessTheAssetHoldsA14DigitVersion() {
    // A missing asset, cut-off JSON, a 13-digit version and JSON without a version key each read
    // as "0".
    for (json in listOf(null, "{\"version\": ", """{"version": "2025010100000"}""", """{"md5": "$md5"}""")) {
      assertEquals(json, "0", readEmbeddedVersion(embedding(json)))
    }
    assertEquals("20250101000000", readEmbeddedVersion(embedding("""{"version": "20250101000000"}""")))
  }
}
