package expo.modules.vokrocalls

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document

/**
 * The folder call recordings are saved into, picked by the user through the system picker and
 * read through the documents provider that holds it.
 */
object RecordingFolder {
  private const val STORAGE_AUTHORITY = "com.android.externalstorage.documents"

  private fun prefs(context: Context) =
    context.getSharedPreferences("vokro_recording_folder", Context.MODE_PRIVATE)

  // The folder a path under the shared storage root names, for the picker to open at.
  fun initialUri(hint: String): Uri = DocumentsContract.buildDocumentUri(STORAGE_AUTHORITY, "primary:$hint")

  // Throws SecurityException when the access can't be kept.
  fun save(context: Context, uri: Uri) {
    context.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    prefs(context).edit().putString("uri", uri.toString()).apply()
  }

  fun saved(context: Context): Uri? = prefs(context).getString("uri", null)?.let(Uri::parse)

  fun clear(context: Context) {
    saved(context)?.let { uri ->
      runCatching {
        context.contentResolver.releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
    }
    prefs(context).edit().remove("uri").apply()
  }

  fun hasAccess(context: Context, uri: Uri): Boolean =
    context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission }

  // "primary:Recordings/Call" gives "Recordings/Call".
  fun label(uri: Uri): String = DocumentsContract.getTreeDocumentId(uri).substringAfter(':')

  // The audio files directly in the folder modified after [after], oldest first.
  fun list(context: Context, uri: Uri, after: Long, limit: Long): List<Map<String, Any?>> {
    val children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri))
    val projection = arrayOf(
      Document.COLUMN_DOCUMENT_ID,
      Document.COLUMN_DISPLAY_NAME,
      Document.COLUMN_SIZE,
      Document.COLUMN_MIME_TYPE,
      Document.COLUMN_LAST_MODIFIED
    )
    val files = mutableListOf<Map<String, Any?>>()
    context.contentResolver.query(children, projection, null, null, null)?.use { cursor ->
      while (cursor.moveToNext()) {
        val mime = cursor.getString(3) ?: continue
        val modified = cursor.getLong(4)
        if (!mime.startsWith("audio/") || modified <= after) continue
        files.add(
          mapOf(
            "uri" to DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)).toString(),
            "name" to cursor.getString(1),
            "size" to cursor.getLong(2).toDouble(),
            "mime" to mime,
            "modifiedAt" to modified.toDouble()
          )
        )
      }
    }
    return files.sortedBy { it["modifiedAt"] as Double }.take(limit.toInt())
  }

  // The file's length in seconds, or null when its metadata can't be read.
  fun durationS(context: Context, uri: Uri): Double? {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull()?.div(1000)
    } catch (_: RuntimeException) {
      null
    } finally {
      retriever.release()
    }
  }
}
