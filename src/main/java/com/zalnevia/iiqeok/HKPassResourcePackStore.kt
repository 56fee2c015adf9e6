package com.zalnevia.iiqeok

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * Single source of truth for the on-device resource-pack bundle and its metadata: where the pack
 * lives, where its metadata is stored and how its version is ordered against the embedded bundle.
 *
 * A pack whose `version` is newer than the embedded bundle's version may be served; anything else
 * (no pack, missing meta, or a same-or-older pack) falls back to the embedded bundle.
 */
object HKPassResourcePackStore {
  private const val PACK_DIR_NAME = "hkpass-resource-pack"
  private const val PACK_FILE_NAME = "main.jsbundle"
  private const val PREFS_NAME = "HKPassNowResourcePack"
  private const val KEY_VERSION = "version"
  private const val KEY_MD5 = "md5"
  private const val EMBEDDED_META_ASSET = "resource-pack.json"
  /**
   * Lexically, any 14-digit version sorts after "0", because "0" is shorter or has a smaller first
   * digit.
   */
  private const val DEFAULT_EMBEDDED_VERSION = "0"

  // 14-digit timestamp, compared lexically (fixed width)
  private val VERSION_PATTERN = Regex("^\\d{14}$")
  /**
   * Either case is accepted, matching the case-insensitive compare in installResourcePack.
   */
  private val MD5_PATTERN = Regex("^[0-9a-fA-F]{32}$")

  fun packDir(context: Context): File = File(context.filesDir, PACK_DIR_NAME)
  fun packFile(context: Context): File = File(packDir(context), PACK_FILE_NAME)

  fun isValidVersion(version: String): Boolean = VERSION_PATTERN.matches(version)
  fun isValidMd5(md5: String): Boolean = MD5_PATTERN.matches(md5)

  /** Returns `(version, md5)` or null when no metadata has ever been recorded (no pack installed). */
  fun readMeta(context: Context): Pair<String, String>? {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    // Both keys must be present. If either is missing, the pack counts as not installed.
    val version = prefs.getString(KEY_VERSION, null) ?: return null
    val md5 = prefs.getString(KEY_MD5, null) ?: return null
    return version to md5
  }

  fun writeMeta(context: Context, version: String, md5: String) {
    // apply() updates the in-memory values at once and writes to disk in the background.
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putString(KEY_VERSION, version)
      .putString(KEY_MD5, md5)
      .apply()
  }

  fun clearMeta(context: Context) {
    context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply()
  }

  /**
   * Reads the embedded bundle's version from the `resource-pack.json` asset. Falls back to `"0"`
   * (which any valid 14-digit pack version compares greater than) when the asset is missing,
   * unreadable, malformed, or holds a version that is not 14 digits.
   */
  fun readEmbeddedVersion(context: Context): String =
    try {
      val meta = context.assets.open(EMBEDDED_META_ASSET).bufferedReader().use { it.readText() }
      // A missing key yields "", which fails isValidVersion and falls back to "0".
      JSONObject(meta).optString(KEY_VERSION, "")
        .takeIf { isValidVersion(it) }
        ?: DEFAULT_EMBEDDED_VERSION
    } catch (e: Exception) {
      DEFAULT_EMBEDDED_VERSION
    }

  /**
   * Returns the installed pack's path when it may be served, else `null`:
   *  1. the bundle must exist on disk and have recorded metadata,
   *  2. its `version` must be strictly greater than the embedded bundle's version.
   */
  fun resolveBundleFile(context: Context): String? {
    val file = packFile(context)
    if (!file.isFile) return null
    val meta = readMeta(context) ?: return null
    val embedded = readEmbeddedVersion(context)
    // Plain string compare, correct only because both sides are fixed width, e.g. "10000000000001"
    // > "09999999999999". An equal version falls back to the embedded bundle.
    return if (meta.first > embedded) file.absolutePath else null
  }
}
