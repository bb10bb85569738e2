/*
 * Lets JavaScript in a web page hand over a PDF as base64 text and stores it in the shared
 * Downloads collection. savePdf decodes the data, inserts a MediaStore entry and writes the bytes.
 * It then shows a Snackbar whose Open action calls openDownloadedFile to view the file through an
 * app chooser. Any exception during saving is caught and reported with a toast.
 */
package cyvodor.webschool.New.Activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import com.google.android.material.snackbar.Snackbar

class PDFDownloadInterface(private val context: Activity) {

    @JavascriptInterface
    fun savePdf(base64Data: String, fileName: String) {
        try {
            // Accepts both bare base64 and a data URL. For "data:application/pdf;base64,AAAA" only
            // "AAAA" is decoded, since everything after the first comma is kept.
            val cleanBase64 = if (base64Data.contains(",")) {
                base64Data.substringAfter(",")
            } else base64Data

            val bytes = Base64.decode(cleanBase64, Base64.DEFAULT)

            val resolver = context.contentResolver
            val valuesInsert = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, fileName)
                put(MediaStore.Downloads.MIME_TYPE, "application/pdf")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            // The Downloads collection needs Android 10 (API 29). On older versions the throw goes
            // to the catch and the user sees the failure toast.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, valuesInsert)
            } else {
                // no Downloads collection to save into: reported below as a failed download
                throw UnsupportedOperationException("VERSION.SDK_INT < Q")
            }

            // If the insert returns a null URI, nothing is written and no message is shown.
            if (uri != null) {
                resolver.openOutputStream(uri).use { output ->
                    output?.write(bytes)
                }

                // === Snackbar with Open option ===
                Snackbar.make(context.findViewById(android.R.id.content), "File saved to Downloads", Snackbar.LENGTH_LONG)
                    .setAction("Open") {
                        openDownloadedFile(context, uri, "application/pdf")
                    }
                    .show()
            }

        } catch (e: Exception) {
            e.printStackTrace()
            // JavaScript bridge methods run off the main thread, so the toast is posted to the UI
            // thread.
            context.runOnUiThread { Toast.makeText(context, "download failed", Toast.LENGTH_SHORT).show() }
        }
    }

    private fun openDownloadedFile(context: Context, uri: Uri, mimeType: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                // The read grant lets the chosen viewer app open the content URI without its own
                // storage permission.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(Intent.createChooser(intent, "Open file"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No app found to open this file", Toast.LENGTH_SHORT).show()
        }
    }

}
