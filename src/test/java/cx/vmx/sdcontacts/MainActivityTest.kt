/*
 * Robolectric tests drive MainActivity through permission answers, directory picks and sync jobs,
 * with stub providers standing in for contacts and SD card storage. start roots the storage stub
 * at the app's files directory and launches a fresh activity, so each call sees whatever earlier
 * steps saved in preferences and files. runJob starts SyncJobService for the first pending job,
 * waits for it and returns the text that was exported. The SD tree's document id
 * 1234-5678:Contacts maps to that same path under filesDir, so vcf is the file that sync writes.
 */
package cx.vmx.sdcontacts

import android.Manifest.permission.READ_CONTACTS
import android.app.*
import android.app.job.*
import android.content.DialogInterface.*
import android.content.Intent
import android.provider.DocumentsContract.*
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import cx.vmx.sdcontacts.R.string.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog.*
import org.robolectric.shadows.ShadowLooper.idleMainLooper
import storage.*
import stubs.*
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val scheduler = app.getSystemService(JobScheduler::class.java)
    /**
     * Read afresh on each access, so it reflects jobs scheduled or cancelled since.
     */
    private val jobs get() = scheduler.allPendingJobs.map { it.id }
    private val notifications = app.getSystemService(NotificationManager::class.java)
    private val sdTree = buildTreeDocumentUri("com.android.externalstorage.documents", "1234-5678:Contacts")
    /**
     * The stub's lookup-key-to-vCard map, which tests fill and clear directly.
     */
    private val contacts = Robolectric.buildContentProvider(ContactsProviderStub::class.java).create("com.android.contacts").get().contacts
    private val vcf = File(app.filesDir, "1234-5678:Contacts/contacts.vcf")
    private lateinit var activity: MainActivity

    private fun start() {
        Robolectric.buildContentProvider(ExternalStorageProviderStub::class.java).create(sdTree.authority).get().root = app.filesDir
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Request code 1 matches the one the activity is checked to request; no arguments gives an
     * empty results array.
     */
    private fun answer(vararg results: Int) = activity.onRequestPermissionsResult(1, arrayOf(READ_CONTACTS), results)

    private fun click(button: Int) {
        (getLatestDialog() as AlertDialog).getButton(button).performClick()
        idleMainLooper()
    }

    private fun runJob() = Robolectric.buildService(SyncJobService::class.java).create().get().run {
        // Passes the id of the first pending job; the other arguments are empty.
        onStartJob(JobParameters(null, null, jobs[0], null, null, null, 0, false, false, false, null, null, null))
        // Polls every 10 ms up to 500 times, about five seconds, because sync runs on the
        // service's own thread.
        assertTrue((1..500).any { Thread.sleep(10); shadowOf(this).isJobFinished })
        vcf.readText()
    }

    @Test
    fun startsWithNothingSaved() {
        start()
        assertEquals(1, shadowOf(activity).lastRequestedPermission.requestCode)
        assertNotNull(notifications.getNotificationChannel("sdcard_default_channel"))
        assertFalse(activity.findViewById<TextView>(R.id.main_text).isShown)
        click(BUTTON_NEGATIVE)
        assertEquals("package:cx.vmx.sdcontacts", shadowOf(activity).nextStartedActivityForResult.intent.dataString)
        // Help dialogs for codes 4 and 2 are shown directly, so their texts join the shown-dialog
        // list checked at the end.
        activity.showPermissionHelpDialog(4)
        activity.showPermissionHelpDialog(2)
        answer()
        click(BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(READ_CONTACTS, true)
        // -1 is PackageManager.PERMISSION_DENIED, given once the rationale flag is set.
        answer(-1)
        // Android denies a second open request at once.
        click(BUTTON_NEGATIVE)
        // 0 is PackageManager.PERMISSION_GRANTED; the next check finds no job pending even so.
        answer(0)
        assertEquals(listOf<Int>(), jobs)
        // getShownDialogs lists every dialog shown in this test in showing order, so both texts
        // and order are checked.
        assertEquals(listOf(dialog_permissions_hibernation_text, dialog_permissions_unused_text, dialog_permissions_blocked_permanent,
            dialog_permissions_blocked, dialog_permissions_blocked).map(app::getString), getShownDialogs().map { it.findViewById<TextView>(android.R.id.message).text })
    }

    @Test
    fun syncsChosenSdCardDirectory() {
        // The LinkedHashMap keeps insertion order, which fixes the order of the expected export.
        contacts["a"] = "BEGIN:VCARD\nFN:A\nEND:VCARD\n"
        contacts["b"] = "BEGIN:VCARD\nFN:B\nEND:VCARD\n"
        // Creates the directory the storage stub maps the SD tree to.
        vcf.parentFile!!.mkdir()
        start()
        // Picks nothing, then a tree on the primary volume, then the SD tree; only the last leaves
        // a saved tree URI.
        for (tree in listOf(null, buildTreeDocumentUri(sdTree.authority, "primary:Download"), sdTree)) {
            // The picker button is taken as the only touchable view.
            activity.window.decorView.touchables.single().performClick()
            // -1 is Activity.RESULT_OK.
            shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, -1, Intent().setData(tree))
            assertEquals(tree == sdTree, SdStorage.getTreeUri(app) != null)
        }
        assertTrue(getLatestDialog() is BottomSheetDialog)
        assertEquals(sdTree, app.contentResolver.persistedUriPermissions.single().uri)
        assertEquals(contacts.values.joinToString(""), runJob())
        val notification = shadowOf(notifications).allNotifications.single()
        assertEquals(app.getString(sync_done, 2), notification.extras.getString(Notification.EXTRA_TITLE))
        contacts.clear()
        // Clearing jobs makes the restart prove that it schedules the daily job itself.
        scheduler.cancelAll()
        start()
        assertTrue(scheduler.getPendingJob(SdStorage.DAILY_SYNC_JOB)!!.isPeriodic)
        // With no contacts left, the "wt" open truncates the file to empty.
        assertEquals("", runJob())
        // The second sync reused contacts.vcf instead of creating a renamed copy.
        assertEquals("contacts.vcf", vcf.parentFile!!.list()!!.single())
        answer(0)
        assertEquals(2, jobs.size)
        activity.findViewById<TextView>(R.id.exit).performClick()
        assertTrue(activity.isFinishing)
        // Removing the directory makes the next start drop the saved tree and hide the exit view.
        vcf.parentFile!!.deleteRecursively()
        start()
        assertFalse(activity.findViewById<TextView>(R.id.exit).isShown)
        assertNull(SdStorage.getTreeUri(app))
    }
}
