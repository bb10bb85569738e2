/*
 * Starts a download and returns an ID; a null fileName lets the implementation choose the name.
 */
package cyvodor.webschool.utils

interface Downloader {
    fun downloadFile(url: String, fileName: String?): Long
}
