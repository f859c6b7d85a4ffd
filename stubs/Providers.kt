// Stand-ins for Android's contacts provider (vCards by lookup key) and external storage documents
// provider (document "<id>" is the file root/<id>), which Robolectric lacks.
package stubs

import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.os.*
import android.provider.ContactsContract.Contacts.LOOKUP_KEY
import android.provider.DocumentsContract.*
import android.provider.DocumentsContract.Document.*
import java.io.File

abstract class ProviderStub : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    fun open(file: File, mode: String) = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
}

class ContactsProviderStub : ProviderStub() {
    val contacts = LinkedHashMap<String, String>()

    /**
     * Ignores the projection, selection and sort and returns every key, unlike Android's contacts
     * provider, which applies them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(arrayOf(LOOKUP_KEY)).apply { contacts.keys.forEach { addRow(arrayOf(it)) } }

    override fun openFile(uri: Uri, mode: String) = open(File.createTempFile("vcards", null).apply {
        writeText(uri.lastPathSegment!!.split(':').joinToString("") { contacts.getValue(it) })
    }, "r")
}

class ExternalStorageProviderStub : ProviderStub() {
    lateinit var root: File

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply {
            val id = getDocumentId(uri)
            val ids = if (uri.lastPathSegment == "children") File(root, id).list()!!.map { "$id/$it" } else listOf(id)
            for (child in ids.map { File(root, it) }.filter { it.exists() }) addRow(projection!!.map {
                when (it) {
                    COLUMN_DOCUMENT_ID -> child.relativeTo(root).path
                    COLUMN_DISPLAY_NAME -> child.name
                    COLUMN_MIME_TYPE -> if (child.isDirectory) MIME_TYPE_DIR else "text/x-vcard"
                    else -> FLAG_SUPPORTS_DELETE
                }
            })
        }

    /**
     * Treats every call as document creation, ignoring the method name and MIME type, unlike
     * Android's documents providers, which dispatch on the method.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val parent = extras!!.getParcelable<Uri>("uri")!!
        var id = getDocumentId(parent) + "/" + extras.getString(COLUMN_DISPLAY_NAME)
        while (!File(root, id).createNewFile()) id += " (1)"
        return Bundle().apply { putParcelable("uri", buildDocumentUriUsingTree(parent, id)) }
    }

    override fun openFile(uri: Uri, mode: String) = open(File(root, getDocumentId(uri)), mode)
}
