package com.jalrafen.audiobible.network

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.util.FileUtils

/**
 * Opens an endpoint update file (name ending in ".paa") that the app was asked to view, and hands
 * its text to PAAManager.importFromPAAPackage.
 */
object PAAEndpointImporter {
    private const val FILE_EXTENSION = ".paa"

    @JvmStatic
    fun isPAAEndpointUpdateIntent(intent: Intent?): Boolean {
        if (intent == null || Intent.ACTION_VIEW != intent.action) return false
        val uri = intent.data ?: return false
        return getFileName(uri)?.lowercase()?.endsWith(FILE_EXTENSION) == true
    }

    @JvmStatic
    fun importPAAUpdateFile(activity: Activity, intent: Intent) {
        val uri = intent.data ?: return
        // Cleared so that the import does not run again when the activity is recreated.
        intent.data = null
        try {
            val text = activity.contentResolver.openInputStream(uri)?.use { FileUtils.readText(it) } ?: return
            PAAManager.importFromPAAPackage(text)
        } catch (e: Exception) {
            PAALogger.error("Failed to read endpoint update file $uri", e)
        }
    }

    private fun getFileName(uri: Uri): String? {
        return when (uri.scheme?.lowercase()) {
            "file" -> uri.lastPathSegment
            "content" -> BibleApplication.getContext().contentResolver
                .query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (cursor.moveToFirst() && column >= 0) cursor.getString(column) else null
                }
            else -> null
        }
    }
}
