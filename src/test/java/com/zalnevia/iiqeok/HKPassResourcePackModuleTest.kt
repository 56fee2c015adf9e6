/*
 * Drives HKPassResourcePackModule as its JavaScript caller would, through the promise-settling
 * call helper. Each install writes the bytes to a new temp file in the cache folder and passes its
 * path with a version and an MD5. The tests then read the pack file, its folder and
 * HKPassResourcePackStore.readMeta directly. This shows what an install, a rejection or a clear
 * left behind.
 */
package com.zalnevia.iiqeok

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HKPassResourcePackModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  // React Native's own maps are native; the JavaScript caller gets plain ones here.
  private val maps = Mockito.mockStatic(Arguments::class.java).apply {
    `when`<WritableMap> { Arguments.createMap() }.thenAnswer { JavaOnlyMap() }
  }
  private val packs = module("HKPassResourcePack") as HKPassResourcePackModule
  private val packFile = HKPassResourcePackStore.packFile(app)
  private val first = "first bundle".toByteArray()
  private val second = "second bundle".toByteArray()

  @After
  fun closeMaps() = maps.close()

  private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

  /**
   * The MD5 defaults to the true lowercase hex digest of the bytes; passing another value tests
   * the module's checks.
   */
  private fun install(bytes: ByteArray, version: String, md5: String = md5(bytes)) = call {
    val temp = File.createTempFile("download", ".jsbundle", app.cacheDir).apply { writeBytes(bytes) }
    packs.installResourcePack(temp.path, JavaOnlyMap.of("version", version, "md5", md5), it)
  }

  private fun packMeta() = call { packs.getResourcePackMeta(it) }

  @Test
  fun installsAPackOverTheLastOne() {
    assertEquals("resolve" to null, install(first, "20250101000000"))
    // An uppercase digest is accepted and stored exactly as given, and the second pack replaces
    // the first at the same path.
    assertEquals("resolve" to null, install(second, "20250102000000", md5(second).uppercase()))
    assertArrayEquals(second, app.filesDir.resolve("hkpass-resource-pack/main.jsbundle").readBytes())
    assertEquals("20250102000000" to md5(second).uppercase(), HKPassResourcePackStore.readMeta(app))
  }

  @Test
  fun rejectedInstallsLeaveTheEarlierPack() {
    install(first, "20250101000000")
    // A 13-digit version is refused as bad metadata, and so, below, is a digest whose last
    // character is not hex.
    assertEquals("reject" to "E_INVALID_META", install(second, "2025010200000"))
    assertEquals("reject" to "E_INVALID_META", install(second, "20250102000000", md5(second).drop(1) + "g"))
    assertEquals("reject" to "E_MISSING_FILE", call {
      packs.installResourcePack("/no/such/file", JavaOnlyMap.of("version", "20250102000000", "md5", md5(second)), it)
    })
    // A well-formed digest that does not match the file's bytes is reported as a mismatch, not as
    // bad metadata.
    assertEquals("reject" to "E_MD5_MISMATCH", install(second, "20250102000000", md5(first)))
    // After all four rejections the pack folder holds only the pack file, and the first pack and
    // its meta are intact.
    assertEquals(listOf(packFile.name), packFile.parentFile!!.list()!!.toList())
    assertArrayEquals(first, packFile.readBytes())
    assertEquals("20250101000000" to md5(first), HKPassResourcePackStore.readMeta(app))
  }

  @Test
  fun installRejectsWhenThePackCannotBeReplaced() {
    // A non-empty directory sitting at the pack's path makes replacing it fail, which must surface
    // as E_IO with no meta recorded.
    packFile.resolve("in-the-way").apply { parentFile!!.mkdirs() }.writeText("")
    assertEquals("reject" to "E_IO", install(first, "20250101000000"))
    assertNull(HKPassResourcePackStore.readMeta(app))
  }

  @Test
  fun reportsTheInstalledPacksMeta() {
    assertEquals("resolve" to null, packMeta())
    install(first, "20250101000000")
    assertEquals("resolve" to JavaOnlyMap.of("version", "20250101000000", "md5", md5(first)), packMeta())
    // The meta is still recorded here, yet with the pack file gone the module reports no pack.
    packFile.delete()
    assertEquals("resolve" to null, packMeta())
  }

  @Test
  fun clearingServesTheEmbeddedBundle() {
    install(first, "20250101000000")
    // Clearing resolves with null and removes both the file and the meta, so the host resolves no
    // bundle file.
    assertEquals("resolve" to null, call { packs.clearResourcePack(it) })
    assertEquals("resolve" to null, packMeta())
    assertFalse(packFile.exists())
    assertNull(HKPassResourcePackStore.readMeta(app))
    assertNull(HKPassResourcePackStore.resolveBundleFile(app))
  }
}
