package cx.vmx.sdcontacts

import android.content.Context
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.net.Uri
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import storage.SdStorage

/** The picked directory, kept and saved, if on an SD card (not the phone's "primary" volume). */
fun getSdRoot(context: Context, treeUri: Uri): DocumentFile? {
    val volume = DocumentsContract.getTreeDocumentId(treeUri).substringBefore(':')
    if (treeUri.authority != "com.android.externalstorage.documents" || volume == "primary") return null
    context.contentResolver.takePersistableUriPermission(treeUri, FLAG_GRANT_READ_URI_PERMISSION or FLAG_GRANT_WRITE_URI_PERMISSION)
    SdStorage.setTreeUri(context, treeUri.toString())
    SdStorage.setSdRoot(context, volume)
    return DocumentFile.fromTreeUri(context, treeUri)
}
