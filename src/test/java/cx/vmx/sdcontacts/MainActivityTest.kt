package cx.vmx.sdcontacts

import android.Manifest.permission.READ_CONTACTS
import android.app.*
import android.app.job.*
import android.content.DialogInterface.*
import android.content.Intent
import android.os.PersistableBundle
import android.provider.DocumentsContract.buildTreeDocumentUri
import android.view.View.GONE
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.getLatestDialog
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import storage.*
import stubs.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jobs get() = app.getSystemService(JobScheduler::class.java).allPendingJobs.map { it.id }
    private val sdTree = buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:Contacts")
    private val contacts = Robolectric.buildContentProvider(ContactsProviderStub::class.java).create("com.android.contacts").get().contacts
    private val vcf = File(app.filesDir, "1234-5678:Contacts/contacts.vcf")
    private lateinit var activity: MainActivity

    private fun start() {
        Robolectric.buildContentProvider(ExternalStorageProviderStub::class.java).create(sdTree.authority).get().root = app.filesDir
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Checks the dialog's message, taps the button and returns the data of what that started. */
    private fun dialog(text: Int, button: Int) = (getLatestDialog() as AlertDialog).run {
        assertEquals(app.getString(text), findViewById<TextView>(android.R.id.message)!!.text)
        getButton(button).performClick()
        idleMainLooper()
        shadowOf(activity).nextStartedActivityForResult?.intent?.dataString
    }

    private fun runJob(): String {
        val service = Robolectric.buildService(SyncJobService::class.java).create().get()
        service.onStartJob(JobParameters(null, null, jobs.single(), PersistableBundle.EMPTY, null, null, 0, false, false, false, null, null, null))
        for (i in 1..500) if (!shadowOf(service).isJobFinished) Thread.sleep(10)
        return vcf.readText()
    }

    @Test
    fun startsWithNothingSaved() {
        start()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNotNull(app.getSystemService(NotificationManager::class.java).getNotificationChannel("sdcard_default_channel"))
        assertEquals(GONE, activity.findViewById<TextView>(R.id.exit).visibility)
        SdStorage.setTreeUri(app, sdTree.toString())
        start()
        assertEquals(GONE, activity.findViewById<TextView>(R.id.main_text).visibility)
        assertNull(SdStorage.getTreeUri(app))
    }

    @Test
    fun dialogsExplainAndAskAgain() {
        start()
        val settings = "package:cx.vmx.sdcontacts"
        assertEquals(settings, dialog(R.string.dialog_permissions_hibernation_text, BUTTON_NEGATIVE))
        activity.showPermissionHelpDialog(4)
        activity.showPermissionHelpDialog(2)
        dialog(R.string.dialog_permissions_unused_text, BUTTON_NEGATIVE)
        val answer = { results: IntArray -> activity.onRequestPermissionsResult(1, arrayOf(READ_CONTACTS), results) }
        answer(intArrayOf())
        assertEquals(settings, dialog(R.string.dialog_permissions_blocked_permanent, BUTTON_NEGATIVE))
        dialog(R.string.dialog_permissions_blocked_permanent, BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        val request = shadowOf(activity).lastRequestedPermission
        answer(intArrayOf(-1))
        dialog(R.string.dialog_permissions_blocked, BUTTON_NEGATIVE)
        assertNotSame(request, shadowOf(activity).lastRequestedPermission)
        answer(intArrayOf(0))
        assertEquals(listOf<Int>(), jobs)
        SdStorage.setTreeUri(app, sdTree.toString())
        answer(intArrayOf(0))
        assertEquals(listOf(SdStorage.SYNC_NOW_JOB), jobs)
    }

    @Test
    fun onlySdCardDirectoryIsSynced() {
        contacts["a"] = "BEGIN:VCARD\nFN:A\nEND:VCARD\n"
        contacts["b"] = "BEGIN:VCARD\nFN:B\nEND:VCARD\n"
        vcf.parentFile!!.mkdir()
        start()
        for (tree in listOf(null, buildTreeDocumentUri(sdTree.authority, "primary:Download"), sdTree)) {
            activity.window.decorView.touchables.single().performClick()
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, -1, Intent().setData(tree))
            assertEquals(tree != null, getLatestDialog() is BottomSheetDialog)
            assertEquals(tree == sdTree, SdStorage.getTreeUri(app) != null)
        }
        assertEquals(sdTree, app.contentResolver.persistedUriPermissions.single().uri)
        assertEquals(contacts.values.joinToString(""), runJob())
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.sync_done, 2), notification.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun dailySyncReplacesTheFileAndExitEnds() {
        SdStorage.setTreeUri(app, sdTree.toString())
        vcf.parentFile!!.mkdir()
        vcf.writeText("BEGIN:VCARD\nFN:Old\nEND:VCARD\n")
        start()
        assertEquals(listOf(SdStorage.DAILY_SYNC_JOB), jobs)
        assertEquals("", runJob())
        contacts["n"] = "BEGIN:VCARD\nFN:New\nEND:VCARD\n"
        assertEquals(contacts["n"], runJob())
        assertEquals(listOf("contacts.vcf"), vcf.parentFile!!.list()!!.toList())
        activity.findViewById<TextView>(R.id.exit).performClick()
        assertTrue(activity.isFinishing)
    }
}
