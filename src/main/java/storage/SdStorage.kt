/*
 * Keeps the picked tree URI in private preferences, schedules jobs that export every contact into
 * one vCard file in that tree, and posts a notification giving the count. startSync and
 * scheduleSync both go through schedule, which builds a JobInfo for SyncJobService under a fixed
 * id, so scheduling an id again replaces the earlier job with that id. SyncJobService runs sync on
 * a thread of its own and then reports the job as finished.
 */
package storage

import android.app.*
import android.app.job.*
import android.content.*
import android.net.Uri
import android.provider.ContactsContract.Contacts
import androidx.documentfile.provider.DocumentFile
import cx.vmx.sdcontacts.R

object SdStorage {
    const val SYNC_NOW_JOB = 1
    const val DAILY_SYNC_JOB = 2

    private fun preferences(context: Context) = context.getSharedPreferences("sd_storage", Context.MODE_PRIVATE)

    fun getTreeUri(context: Context) = preferences(context).getString("tree_uri", null)

    fun setTreeUri(context: Context, treeUri: String?) = preferences(context).edit().putString("tree_uri", treeUri).apply()

    fun setSdRoot(context: Context, sdRoot: String?) = preferences(context).edit().putString("sd_root", sdRoot).apply()

    /**
     * A zero deadline lets the scheduler run the job as soon as it can.
     */
    fun startSync(context: Context) = schedule(context, SYNC_NOW_JOB) { setOverrideDeadline(0) }

    /**
     * The period is in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, one day.
     */
    fun scheduleSync(context: Context) = schedule(context, DAILY_SYNC_JOB) { setPeriodic(24 * 60 * 60 * 1000L) }

    private fun schedule(context: Context, id: Int, timing: JobInfo.Builder.() -> Unit) =
        context.getSystemService(JobScheduler::class.java)
            .schedule(JobInfo.Builder(id, ComponentName(context, SyncJobService::class.java)).apply(timing).build())

    /**
     * Returns without output or notification when no tree is saved or the tree cannot be written.
     */
    fun sync(context: Context) {
        val directory = DocumentFile.fromTreeUri(context, Uri.parse(getTreeUri(context) ?: return))!!
        if (!directory.canWrite()) return
        val resolver = context.contentResolver
        val keys = ArrayList<String>()
        resolver.query(Contacts.CONTENT_URI, arrayOf(Contacts.LOOKUP_KEY), null, null, null)?.use {
            while (it.moveToNext()) keys.add(it.getString(0))
        }
        // Reuses an existing contacts.vcf, else creates it, and gives up if creation fails.
        val file = directory.findFile("contacts.vcf") ?: directory.createFile("text/x-vcard", "contacts.vcf") ?: return
        // Mode "wt" truncates the file, so with no contacts the file is left empty rather than
        // keeping the previous export.
        resolver.openOutputStream(file.uri, "wt")!!.use { output ->
            if (keys.isEmpty()) return@use
            // All lookup keys go into one multi-vCard request joined by ':', which Uri.encode
            // escapes; keys a and b give the path segment a%3Ab.
            val vCards = Uri.withAppendedPath(Contacts.CONTENT_MULTI_VCARD_URI, Uri.encode(keys.joinToString(":")))
            resolver.openInputStream(vCards)!!.use { it.copyTo(output) }
        }
        val notification = Notification.Builder(context, "sdcard_default_channel")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.sync_done, keys.size))
        // With the fixed id 1, each sync replaces the previous notification.
        context.getSystemService(NotificationManager::class.java).notify(1, notification.build())
    }
}

class SyncJobService : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        Thread {
            SdStorage.sync(this)
            jobFinished(params, false)
        }.start()
        // True tells the scheduler the work goes on after return; the thread calls jobFinished
        // without asking for a reschedule.
        return true
    }

    /**
     * Returning true asks the scheduler to reschedule a job stopped before it finished.
     */
    override fun onStopJob(params: JobParameters) = true
}
