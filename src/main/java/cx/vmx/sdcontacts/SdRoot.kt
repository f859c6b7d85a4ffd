package cx.vmx.sdcontacts

import android.content.*
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import storage.SdStorage

/** The picked directory if it is on an SD card, kept and saved; else null. */
fun getSdRoot(context: Context, treeUri: Uri): DocumentFile? {
    // A tree document ID reads "<volume>:<path>", so "1234-5678:Contacts" gives volume
    // "1234-5678"; "primary" is internal storage.
    val volume = DocumentsContract.getTreeDocumentId(treeUri).substringBefore(':')
    if (treeUri.authority != "com.android.externalstorage.documents" || volume == "primary") return null
    // Grants are persisted before the URI is saved, so later syncs keep access to it after a
    // restart.
    context.contentResolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    SdStorage.setTreeUri(context, treeUri.toString())
    SdStorage.setSdRoot(context, volume)
    return DocumentFile.fromTreeUri(context, treeUri)
}
