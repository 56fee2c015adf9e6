/*
 * Installs a downloaded JS bundle from a temp path, and reports each outcome through the promise
 * with an error code. Install checks the metadata format, hashes the temp file while copying it to
 * a staged file, and checks that hash against the claimed md5. It then swaps the staged file into
 * the pack path and only after that records version and md5 in the store. Reading metadata needs
 * both the stored metadata and the bundle file.
 */
package com.zalnevia.iiqeok

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * JS-side bridge for installing, inspecting and clearing the resource pack. JS hands over only the
 * *temp file path* of a downloaded `main.jsbundle`, so the bundle never crosses the RN bridge as data.
 * Native moves it into the canonical resource-pack path and records `version`/`md5`.
 *
 * `installResourcePack` **validates** `version`/`md5` against strict formats
 * (version = 14 digits, md5 = 32 hex) so native never persists metadata that the lexical version
 * compare would mis-order. `getResourcePackMeta` returns null when no pack is installed.
 */
class HKPassResourcePackModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "HKPassResourcePack"

  @ReactMethod
  fun installResourcePack(tempPath: String, meta: ReadableMap, promise: Promise) {
    try {
      // A missing key becomes an empty string, which fails the pattern check below and is rejected
      // as E_INVALID_META.
      val version = meta.getString("version") ?: ""
      val md5 = meta.getString("md5") ?: ""
      if (!HKPassResourcePackStore.isValidVersion(version)) {
        promise.reject("E_INVALID_META", "Resource pack version must be a 14-digit timestamp, got: $version")
        return
      }
      if (!HKPassResourcePackStore.isValidMd5(md5)) {
        promise.reject("E_INVALID_META", "Resource pack md5 must be 32 hex characters, got: $md5")
        return
      }

      val source = File(tempPath)
      if (!source.isFile) {
        promise.reject("E_MISSING_FILE", "Resource pack temp file does not exist: $tempPath")
        return
      }
      val context = reactApplicationContext
      // The return inside this lambda exits installResourcePack itself because also is inline, so
      // no copy starts without the directory.
      val packDir = HKPassResourcePackStore.packDir(context).also { dir ->
        if (!dir.exists() && !dir.mkdirs()) {
          promise.reject("E_IO", "Failed to create resource pack directory: ${dir.absolutePath}")
          return
        }
      }
      val target = HKPassResourcePackStore.packFile(context)
      // Staging beside the target keeps the rename inside one directory, so the pack path never
      // holds a half-written bundle.
      val staged = File(packDir, "${target.name}.tmp")

      val digest = MessageDigest.getInstance("MD5")
      // Every byte written to the staged file also passes through the digest, so the hash covers
      // exactly what was staged.
      DigestInputStream(source.inputStream(), digest).use { input ->
        staged.outputStream().use { output -> input.copyTo(output) }
      }
      // Each of the 16 digest bytes becomes two lowercase hex digits (0x0a gives 0a), giving 32
      // characters to compare.
      val actualMd5 = digest.digest().joinToString("") { "%02x".format(it) }
      if (!actualMd5.equals(md5, ignoreCase = true)) {
        staged.delete()
        promise.reject("E_MD5_MISMATCH", "Resource pack md5 does not match the bundle contents, expected: $md5, got: $actualMd5")
        return
      }

      if (target.exists() && !target.delete()) {
        staged.delete()
        promise.reject("E_IO", "Failed to replace existing resource pack bundle: ${target.absolutePath}")
        return
      }
      // If the old bundle was deleted but this rename fails, the old metadata remains without a
      // file, which getResourcePackMeta reports as null.
      if (!staged.renameTo(target)) {
        staged.delete()
        promise.reject("E_IO", "Failed to move resource pack bundle into place: ${target.absolutePath}")
        return
      }

      // Metadata is written last, so it is recorded only once the verified bundle sits at the pack
      // path.
      HKPassResourcePackStore.writeMeta(context, version, md5)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("E_RESOURCE_PACK", e)
    }
  }

  @ReactMethod
  fun getResourcePackMeta(promise: Promise) {
    try {
      val context = reactApplicationContext
      val meta = HKPassResourcePackStore.readMeta(context)
      // Both checks are needed because metadata can outlive the bundle file, for example after a
      // failed rename.
      if (meta == null || !HKPassResourcePackStore.packFile(context).isFile) {
        promise.resolve(null)
        return
      }
      promise.resolve(Arguments.createMap().apply {
        putString("version", meta.first)
        putString("md5", meta.second)
      })
    } catch (e: Throwable) {
      promise.reject("E_RESOURCE_PACK", e)
    }
  }

  @ReactMethod
  fun clearResourcePack(promise: Promise) {
    try {
      val context = reactApplicationContext
      // With no pack installed, delete just returns false, which is ignored, so clearing still
      // resolves.
      HKPassResourcePackStore.packFile(context).delete()
      HKPassResourcePackStore.clearMeta(context)
      promise.resolve(null)
    } catch (e: Throwable) {
      promise.reject("E_RESOURCE_PACK", e)
    }
  }
}
