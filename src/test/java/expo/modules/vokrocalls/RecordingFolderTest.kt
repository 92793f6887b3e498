/*
 * Exercises the module's recording-folder functions against Robolectric's activity and content
 * resolver: picking through the document-tree picker, keeping and giving back the persisted read
 * grant, listing audio files from a provider registered under the external-storage authority, and
 * reading a file's length from metadata registered for its URI. A pick is completed by feeding an
 * activity result carrying the tree URI back to the module.
 */
package expo.modules.vokrocalls

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.DocumentsContract
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.Promise
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RecordingFolderTest {
  private val storage = "com.android.externalstorage.documents"
  private val tree = DocumentsContract.buildTreeDocumentUri(storage, "primary:Recordings/Call")
  /**
   * A started activity for the module to launch the picker from; a module loaded without one
   * rejects with ERR_NO_ACTIVITY.
   */
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  // Opens the picker and answers it as the user would.
  private fun pick(module: ModuleHolder, resultCode: Int = Activity.RESULT_OK): Promise {
    val promise = module.call("pickRecordingFolder", "") as Promise
    // The request code is read back from the started request, so the result fed to the module
    // matches the request it made.
    val request = shadowOf(activity).nextStartedActivityForResult
    module.activityResult(activity, request.requestCode, resultCode, Intent().setData(tree))
    return promise
  }

  @Test
  fun `picking opens the picker at the hint and resolves with the folder kept`() {
    val module = loadModule(activity)
    val promise = module.call("pickRecordingFolder", "Recordings/Call") as Promise
    val request = shadowOf(activity).nextStartedActivityForResult
    // The picker opens at primary:Recordings/Call, the document URI initialUri builds from the
    // hint.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.action)
    @Suppress("DEPRECATION")
    assertEquals(
      DocumentsContract.buildDocumentUri(storage, "primary:Recordings/Call"),
      request.intent.getParcelableExtra<Uri>(DocumentsContract.EXTRA_INITIAL_URI)
    )
    // The promise stays pending until the activity result arrives.
    assertFalse(promise.settled)

    module.activityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(tree))
    // label is the tree's document id after the colon; access is true because the pick took a
    // persistable read grant.
    val folder = mapOf("uri" to tree.toString(), "label" to "Recordings/Call", "access" to true)
    assertEquals(folder, promise.value)
    assertEquals(folder, module.call("getRecordingFolder"))
  }

  @Test
  fun `a cancelled pick resolves null and no activity rejects`() {
    // Without an activity the call rejects at once, while a cancelled pick resolves with null.
    assertEquals("ERR_NO_ACTIVITY", loadModule().rejection("pickRecordingFolder", ""))
    val promise = pick(loadModule(activity), Activity.RESULT_CANCELED)
    assertEquals(true to null, promise.settled to promise.value)
  }

  @Test
  @Config(shadows = [RefusingResolver::class])
  fun `a folder whose access can't be kept rejects ERR_FOLDER_ACCESS`() {
    // RefusingResolver makes takePersistableUriPermission throw SecurityException, and the pick is
    // expected to reject with ERR_FOLDER_ACCESS rather than resolve.
    assertEquals("ERR_FOLDER_ACCESS", pick(loadModule(activity)).error?.code)
  }

  @Test
  fun `listing gives the audio files after a time, oldest first, up to the limit, while access lasts`() {
    val module = loadModule(activity)
    // Before any pick no folder is saved, so listing rejects.
    assertEquals("ERR_FOLDER_ACCESS", module.rejection("listFolderRecordings", 0.0, 10.0))
    pick(module)
    // Columns run document id, display name, size, mime type, last modified, the order of
    // RecordingFolder's projection, since the provider's columns are positional.
    provide(
      storage,
      arrayOf("primary:Recordings/Call/c.m4a", "c.m4a", 30L, "audio/mp4", 3_000L),
      arrayOf("primary:Recordings/Call/notes.txt", "notes.txt", 5L, "text/plain", 2_500L),
      arrayOf("primary:Recordings/Call/b.amr", "b.amr", 20L, "audio/amr", 2_000L),
      arrayOf("primary:Recordings/Call/a.m4a", "a.m4a", 10L, "audio/mp4", 1_000L),
      arrayOf("primary:Recordings/Call/d.m4a", "d.m4a", 40L, "audio/mp4", 4_000L)
    )
    // With after 1000 and limit 2: a.m4a at 1000 fails modified > after and notes.txt is not
    // audio, leaving b (2000), c (3000) and d (4000); oldest first and cut to two, that gives b
    // then c.
    val files = module.await("listFolderRecordings", 1_000.0, 2.0) as List<*>
    assertEquals(
      listOf(
        mapOf(
          "uri" to DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Recordings/Call/b.amr").toString(),
          "name" to "b.amr", "size" to 20.0, "mime" to "audio/amr", "modifiedAt" to 2_000.0
        ),
        "c.m4a"
      ),
      listOf(files[0], (files[1] as Map<*, *>)["name"])
    )

    // Once the grant is released elsewhere, the next listing rejects even though the folder is
    // still saved.
    app.contentResolver.releasePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION)
    assertEquals("ERR_FOLDER_ACCESS", module.rejection("listFolderRecordings", 0.0, 10.0))
  }

  @Test
  fun `clearing forgets the folder and gives its access back`() {
    val module = loadModule(activity)
    pick(module)
    module.call("clearRecordingFolder")
    assertNull(module.call("getRecordingFolder"))
    // Clearing released the persisted grant as well as forgetting the saved URI.
    assertEquals(emptyList<Any>(), app.contentResolver.persistedUriPermissions)
  }

  @Test
  fun `audioDurationS reads the length in seconds from the file's metadata`() {
    val uri = DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Recordings/Call/a.m4a")
    // The duration is registered in milliseconds; 61500 divided by 1000 gives the 61.5 seconds
    // expected.
    ShadowMediaMetadataRetriever.addMetadata(
      DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "61500"
    )
    assertEquals(61.5, loadModule().await("audioDurationS", uri.toString()))
  }
}

// Android refusing to keep access to the picked folder.
@Implements(ContentResolver::class)
class RefusingResolver : ShadowContentResolver() {
  /**
   * Every attempt to keep access to a URI fails, as when Android refuses the grant.
   */
  @Implementation
  override fun takePersistableUriPermission(uri: Uri, modeFlags: Int): Unit =
    throw SecurityException("No persistable grant for $uri")
}
