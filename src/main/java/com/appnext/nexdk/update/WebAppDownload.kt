package com.appnext.nexdk.update

import android.content.Context
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.ZipInputStream

/** Downloads a web bundle zip and extracts it under files/www/<version>/, where the web view loads it. */
class WebAppDownload(context: Context) {
    private val client = OkHttpClient()
    private val wwwDir = File(context.filesDir, "www")

    /** Throws on any failure: download, md5 (when one is given) or extraction. */
    fun downloadAndExtract(url: String, version: String, context: Context, md5: String?) {
        val bytes = client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("download failed: HTTP ${response.code}")
            response.body!!.bytes()
        }
        if (!md5.isNullOrBlank()) {
            val actual = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            if (!actual.equals(md5, ignoreCase = true)) throw IOException("md5 mismatch: $actual")
        }
        val target = File(wwwDir, version)
        val staging = File(wwwDir, "$version.part")
        staging.deleteRecursively()
        ZipInputStream(bytes.inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val file = File(staging, entry.name)
                if (!file.canonicalPath.startsWith(staging.canonicalPath + File.separator)) throw IOException("bad entry ${entry.name}")
                if (entry.isDirectory) file.mkdirs() else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            }
        }
        target.deleteRecursively()
        if (!staging.renameTo(target)) throw IOException("cannot move the bundle into $target")
    }
}
