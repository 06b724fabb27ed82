package com.cyrizo.context.services

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.PermissionNotSetException
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.plugins.activity.ActivityData

/**
 * Log tag for this package; each other package declares its own TAG.
 */
const val TAG = "CyrizoContext"

/**
 * Class which represents the work needed to be done per task of desired
 * context data for per [ContextPlugin]. This class uses [WorkManager] API
 * and thus is a 'Worker' class.
 *
 * The overall flow is,
 *  START ->
 *      Initialize
 *      ->  Check First if the plugin is supported
 *      ->  Check First if the ContextPlugin has the desired plugin permissions
 *      ->  If so then continue,
 *      ->  Get Desired Data and Set It.
 *   -> END
 */
abstract class CyrizoContextPluginsWorker(context: Context, workerParameters: WorkerParameters) : Worker(context, workerParameters),
    ContextDataRetriever {

    companion object {
        const val PREF_CP_REFRESH_RATE_START = "ContextPlugin-"
    }


    /**
     * What needs to be done when [WorkManager] processes this task
     *
     * @return The result of this Work. Either [Result.SUCCESS], [Result.FAILURE] or [Result.RETRY].
     */
    override fun doWork(): Result {
        // Initialize the Plugin.
        val args = Bundle()
        // Every value becomes a String, so a Long input reaches initialize as text; a null value
        // stays null.
        inputData.keyValueMap.forEach {
            args.putString(it.key, it.value?.toString())
        }
        // Runs before the support check, so it also runs for unsupported plugins.
        initialize(args)

        // Check if this Plugin is Supported in the Current SDK.
        if (!isSupported()) {
            Logger.exception("Cyrizo", CyrizoException("Currently this Plugin is Not Supported."))
            return Result.failure()
        }

        val context = applicationContext

        // Missing permissions give failure, not retry.
        if (!hasRequiredPermissions(context)) {
            // In this case, we do not have the permissions in the client app to access the desired data.
            // Thus, lets just fail.
            return Result.failure()
        } else {
            // Otherwise it is time to try and retrieve desired data.
            try {

                // Get's the desired Context Data ...
                val contextData = getData()

                // ActivityData arrives later through ActivityRecognitionBroadcast; nothing to store.
                if (contextData is ActivityData) {
                    return Result.success()
                }

                // Set Timestamp
                val timestamp = if (contextData.time > 0L) contextData.time else System.currentTimeMillis() / 1000

                // Times are in seconds: a non-positive time is replaced by current millis divided
                // by 1000, so 12,345 ms becomes 12.
                contextData.update(context, timestamp)
                return Result.success()


            } catch (e: Exception) {
                // Any exception from getData or update leads to a retry.
                Logger.exception("ContextData", e)
                // Getting the desired data failed, so the work is retried.
                return Result.retry()
            }
        }

    }

    /**
     * Method used to check if a client app has all required permissions for a given plugin
     * to work.
     *
     * @param context Context Needed to Start Work
     * @return Boolean specifying if we have all permissions needed.
     */
    @Throws(PermissionNotSetException::class)
    private fun hasRequiredPermissions(context: Context): Boolean {
        val listOfPermissions = getRequiredPermissions()
        // Returns false at the first missing permission; an empty array returns true.
        listOfPermissions.forEach { permission ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Access Permission in Run Time. Below Android M, the manifest permission alone is enough and
                // does not need a runtime check !
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Logger.appendTag(TAG).e("You are attempting to register to this context plugin without enabling the $permission permission. This is not possible. Please include this permission in your manifest. ")
                    return false
                }
            } else {
                // Check Package Manifest.
                try {
                    val permissions = context.packageManager?.getPackageInfo(
                        context.packageName,
                        PackageManager.GET_PERMISSIONS)
                    // A null package manager, package info or permission list counts as missing,
                    // because null != true.
                    if (permissions?.requestedPermissions?.contains(permission) != true) {
                        Logger.appendTag(TAG).e("You are attempting to register to this context plugin without enabling the $permission permission. This is not possible. Please include this permission in your manifest. ")
                        return false
                    }
                } catch (e: PackageManager.NameNotFoundException) {
                    Logger.exception("getPackageInfo()", e)
                    // Failing to find the app's own package is treated as a missing permission.
                    return false
                }
            }
        }
        return true
    }



}
