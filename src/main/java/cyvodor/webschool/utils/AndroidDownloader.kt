/*
 * Queues file downloads with the system DownloadManager and returns the ID it assigns.
 * downloadFile picks a file name, guesses a MIME type from the URL's extension, and enqueues a
 * request that saves into the public Downloads directory.
 */
package cyvodor.webschool.utils

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap

import java.io.File

class AndroidDownloader(
    private val context: Context
) : Downloader {
    private val downloadManager = context.getSystemService(DownloadManager::class.java)
    override fun downloadFile(url: String, fileName: String?): Long {
        val fName = fileName ?: getFileNameFromUri(url)
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(parseMimeType(url))
            .setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setTitle(fName)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fName)
        // The returned ID identifies this download in later DownloadManager queries.
        return downloadManager.enqueue(request)
    }
    private fun parseMimeType(url: String): String {
        val file = File(url)
        val extension = MimeTypeMap.getFileExtensionFromUrl(file.name)
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: "*/*"

    }
    private fun getFileNameFromUri(url: String): String {
        return url.substring(url.lastIndexOf('/') + 1, url.length)
    }
}
