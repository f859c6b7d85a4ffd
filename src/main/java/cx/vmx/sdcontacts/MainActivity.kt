/*
 * Runs the app's single screen. It asks for permission to read contacts, creates the notification
 * channel and lets the user pick a document tree with the system picker. Once a usable tree is
 * known, it hands off to SdStorage to start or schedule syncing. When no writable tree is stored,
 * it hides the main text and the exit button. It also reads the unused-app restriction status in
 * the background and explains revoked permissions or hibernation, with a link to the matching
 * settings screen.
 */
package cx.vmx.sdcontacts

import android.Manifest.permission.READ_CONTACTS
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.content.PackageManagerCompat
import androidx.core.content.UnusedAppRestrictionsConstants.*
import androidx.documentfile.provider.DocumentFile
import com.google.android.material.bottomsheet.BottomSheetDialog
import storage.SdStorage

class MainActivity : AppCompatActivity() {
    companion object {
        const val DEFAULT_STATE = 0
    }

    /**
     * Registered as a property so registration happens before the activity is started, as the
     * Activity Result API requires. A null tree URI means the user backed out, and nothing
     * happens.
     */
    val directoryPicker: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri: Uri? ->
            if (BuildConfig.DEBUG) {
                println(treeUri)
            }
            if (treeUri != null) {
                // A null result from getSdRoot shows the directory bottom sheet and starts no
                // sync; any other result starts the sync right away.
                val directory = getSdRoot(this.baseContext, treeUri)
                if (directory == null) {
                    BottomSheetDialog(this).apply {
                        setContentView(R.layout.dialog_directory)
                        show()
                    }
                } else {
                    SdStorage.startSync(this)
                }
            }
        }

    /**
     * The result is only printed in debug builds. This launcher exists to open settings screens
     * from the dialogs, and nothing is read back when the user returns.
     */
    val settingsLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { activityResult: ActivityResult? ->
            if (BuildConfig.DEBUG) {
                println(activityResult)
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Permission request
        if (checkSelfPermission(READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // The request runs asynchronously, so onCreate carries on and the answer arrives later
            // in onRequestPermissionsResult. The request code 1 must match the branch there.
            ActivityCompat.requestPermissions(this, arrayOf(READ_CONTACTS), 1)
        }

        // Creating a channel whose ID already exists does not add a second channel, so running
        // this on every onCreate is harmless.
        val channelId = "sdcard_default_channel"

        // Executor running on the main thread
        val executor = ContextCompat.getMainExecutor(this)

        // Once the unused app restrictions status is known, explain it to the user if needed
        val restrictionsStatus = PackageManagerCompat.getUnusedAppRestrictionsStatus(this)
        // get() is called only inside the listener, after the future has completed, so it does not
        // block. The main-thread executor lets the listener show a dialog.
        restrictionsStatus.addListener({ showPermissionHelpDialog(restrictionsStatus.get()) }, executor)

        // Create the notification channel
        val channel = NotificationChannel(
            channelId, getString(R.string.notify_channel_name), NotificationManager.IMPORTANCE_DEFAULT
        )
        channel.description = getString(R.string.notify_channel_description)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        // The layout must be set before hideMainContent runs, because that method looks views up
        // by ID.
        setContentView(R.layout.activity_main)

        // Check if a directory was already picked. If not, hide the main content
        val savedTreeUri = SdStorage.getTreeUri(this)
        if (savedTreeUri == null) {
            hideMainContent()
        } else {
            val treeUri = Uri.parse(savedTreeUri)
            val directory = DocumentFile.fromTreeUri(this, treeUri)
            // Don't assume that the directory tree we're accessing is still writable, e.g. the SD
            // card may have been removed
            if (!directory!!.canWrite()) {
                hideMainContent()
                // Clearing both stored values makes every later launch behave as if no directory
                // had been picked, until the user picks one again.
                SdStorage.setTreeUri(this, null)
                SdStorage.setSdRoot(this, null)
            } else {
                // Only a stored tree that is still writable reaches this line, so a sync is
                // scheduled only when the directory is usable.
                SdStorage.scheduleSync(this)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            1 -> run {
                // An empty grantResults array means the request was interrupted, and it is handled
                // the same way as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Check if we have a directory picked already
                    if (SdStorage.getTreeUri(this) != null) {
                        SdStorage.startSync(this)
                    }
                    return@run
                }

                // Permission was denied, show dialog based on user's choice
                val builder: AlertDialog.Builder = AlertDialog.Builder(this)
                builder.setTitle(getString(R.string.dialog_permissions_title))

                // permission was denied and the user ticked "Don't ask again"
                if (checkSelfPermission(READ_CONTACTS) != PackageManager.PERMISSION_GRANTED &&
                    !shouldShowRequestPermissionRationale(READ_CONTACTS)
                ) {
                    builder.setMessage(getString(R.string.dialog_permissions_blocked_permanent))
                        .setPositiveButton(getString(R.string.dialog_permissions_button_exit))
                        { dialog: DialogInterface?, id: Int -> finishAndRemoveTask() }
                        .setNegativeButton(getString(R.string.dialog_permissions_button_settings))
                        { dialog, id ->
                            settingsLauncher.launch(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", packageName, null)
                                )
                            )
                        }
                } else {
                    builder.setTitle(getString(R.string.dialog_permissions_title))
                    builder.setMessage(getString(R.string.dialog_permissions_blocked))
                        .setNegativeButton(getString(R.string.dialog_permissions_button_rerequest))
                        { dialog, id ->
                            ActivityCompat.requestPermissions(
                                this,
                                arrayOf(READ_CONTACTS), 1
                            )
                        }
                }

                val dialog = builder.create()
                dialog.show()
            }

            else -> {}
        }
    }

    /** Called when the user taps the directory selection button  */
    fun selectDirectory(view: View) {
        // Passing null gives the picker no starting location.
        directoryPicker.launch(null)
    }

    /** Called with the unused app restrictions status; explains active restrictions  */
    fun showPermissionHelpDialog(status: Int) {
        when (status) {
            // API_30_BACKPORT and API_30 mean that permissions of unused apps get revoked, and
            // API_31 means app hibernation. Every other status falls through to the empty branch.
            API_30_BACKPORT, API_30, API_31 -> {
                val builder = AlertDialog.Builder(this)

                val messageId: Int
                if (status == API_31) {
                    // App hibernation
                    builder.setTitle(getString(R.string.dialog_permissions_hibernation_title))
                    messageId = R.string.dialog_permissions_hibernation_text
                } else {
                    // Permissions of unused apps get revoked
                    builder.setTitle(getString(R.string.dialog_permissions_unused_title))
                    messageId = R.string.dialog_permissions_unused_text
                }
                builder.setMessage(getString(messageId))
                    .setNegativeButton(getString(R.string.dialog_permissions_button_settings))
                    { unused: DialogInterface?, id: Int ->
                        settingsLauncher.launch(
                            IntentCompat.createManageUnusedAppRestrictionsIntent(this, packageName)
                        )
                    }
                val dialog = builder.create()
                dialog.show()
            }

            // Any other status shows nothing.
            else -> {}
        }
    }

    /**
     * The View parameter matches the signature of a click handler wired from a layout.
     */
    fun exitApp(view: View) {
        finishAndRemoveTask()
    }

    /**
     * Must run after setContentView(R.layout.activity_main), because both views are looked up by
     * ID and a missing view would throw when its visibility is set.
     */
    fun hideMainContent() {
        val mainText = findViewById<TextView>(R.id.main_text)
        mainText.visibility = View.GONE

        val exit = findViewById<Button>(R.id.exit)
        exit.visibility = View.GONE
    }
}
