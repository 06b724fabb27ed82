package com.cyrizo.context

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.BasicResult
import com.cyrizo.commons.library.api.results.ObjectResult
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.api.results.callbacks.ObjectResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.exceptions.InvalidParameterException
import com.cyrizo.commons.library.exceptions.NetworkResponseException
import com.cyrizo.commons.library.exceptions.NotConnectedException
import com.cyrizo.commons.library.exceptions.UserOptedOutException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.commons.library.models.User
import com.cyrizo.commons.library.models.internal.Result
import com.cyrizo.context.db.ContextDatabase
import com.cyrizo.context.models.BasicData
import com.cyrizo.context.models.ContextData
import com.cyrizo.context.models.ContextPriority
import com.cyrizo.context.plugins.CyrizoContextPlugin
import com.cyrizo.context.services.CyrizoContextPluginService
import com.cyrizo.context.services.CyrizoContextPluginsWorker
import com.cyrizo.context.utils.ContextUtilities
import com.cyrizo.context.workers.ContextUploadingWorker
import com.cyrizo.internal.db.CommonsDatabase
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.OneoffTask
import com.google.android.gms.gcm.PeriodicTask
import com.google.android.gms.gcm.Task
import android.os.Bundle
import java.util.HashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG_CM = "CtxManager"
/**
 * Relative path of the context data endpoint on the server.
 */
private const val API_CONTEXT_DATA = "/context/ctxdata"
private const val KEY_PRIORITY = "priority"

/**
 * Class that handles interactions with the Cyrizo context module
 *
 * @see ContextData
 */
object ContextManager {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later calls to refresh,
     * start, pause and the others can still launch after an earlier one throws.
     */
    private val job = SupervisorJob()
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Default + job)

    /**
     * Builds a [CoroutineExceptionHandler] that logs the given text when a coroutine fails.
     *
     * @return a [CoroutineExceptionHandler]
     */
    private fun exceptionHandlerBuilder(text: String = "Error executing the CoroutineScope") =
        object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
            // Receives any uncaught exception from a coroutine launched with this handler. The
            // text and the exception are logged, and the caller gets no callback or result.
            override fun handleException(context: CoroutineContext, exception: Throwable) {
                Logger.appendTag(TAG_CM).e(text, exception)
            }
        }

    /**
     * Returns a successful ObjectResult containing the data represented by the given pluginID
     *
     * Example: In order to retrieve the AudioContextData class
     *
     * ```
     * getData(mContext, ContextConstant.Types.Audio, new ObjectResultCallback<AudioData>() {
     *      public void onSuccess(AudioData data) { ... }
     * });
     * ```
     *
     * @param pluginID - Bundle id of the corresponding context
     * @param subclass subclass of the context data of which you want to retrieve
     * @param callback result object of the corresponding context
     * @param <T> Subclasses of [ContextData]
     * @return either a successful or failed [ObjectResult]
     */
    @JvmStatic
    @Throws(InvalidParameterException::class)
    fun <T : ContextData> getData(context: Context,
                                  pluginID: String,
                                  subclass: Class<T>,
                                  callback: ObjectResultCallback<T>?): ObjectResult<T>? {
        // Probes for an accessible no-argument constructor on the calling thread, so a bad
        // subclass fails here rather than inside the background task. The instance is thrown away.
        try {
            subclass.newInstance()
        } catch (e: Exception) {
            // Class.newInstance throws InstantiationException for an abstract class or one without
            // a nullary constructor. Other failures, such as IllegalAccessException for a private
            // constructor, are rethrown as CyrizoException.
            if (e is InstantiationException)
                throw InstantiationException("The .Class file that will be instantiated must contain a constructor with no parameter for this method to be successfully processed")
            else throw CyrizoException(e.message)
        }
        return getDataPrivate(context, pluginID, subclass, callback)
    }


    /**
     * Sends all unsent ContextData in the local database to the server on a background thread
     * and returns a BasicResult object.
     *
     * If the upload was successful, {@link BasicResult} will be updated with a successful
     * {@link Result} object and the records in the {@link ContextDatabase} will be marked as sent.
     *
     * @param callback details about the result of the service
     * @return a [BasicResult] object representing either a successful or a failed call
     */
    @SuppressLint("RestrictedApi")
    @JvmStatic
    fun flushContextData(context: Context, callback: BasicResultCallback?): BasicResult {

        // Each call creates its own single-thread executor. The callback is delivered on the main
        // looper.
        val basicResult = BasicResult(callback, Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor())

        basicResult.executorService.execute {
            if (flushContextData(context)) {
                basicResult.setResult(Result(200, ""))
            } else {
                // The same NetworkResponseException covers "nothing to send", a non-completed
                // request and an exception, because the blocking overload returns only a boolean.
                basicResult.setResult(Result(NetworkResponseException("Error Updating Context"), ""))
            }
        }

        // Returned before the flush completes.
        return basicResult
    }

    /**
     * Function for flushing the data manually, Do no execute on main thread
     * since this will run blocking code
     *
     * @return successful or not
     */
    @JvmStatic
    fun flushContextData(context: Context): Boolean {
        var isSuccessful = false
        // This is a snapshot of the unsent rows. Only these rows are marked sent after a
        // successful post, so rows stored while the request is in flight stay unsent for the next
        // flush.
        val unsentData: List<BasicData> = ContextDatabase.getDatabase(context).basicDataDao().getAllNotSent()
        val jsonToSend = ContextUtilities.getContextData(unsentData)

        // A payload of two characters or fewer, such as an empty JSON array or object, is not
        // posted. The method then returns false, which the async overload reports as a failure.
        if (jsonToSend != null && jsonToSend.length > 2) {
            try {
                val result = FlyAway.post<Any>(context, API_CONTEXT_DATA, jsonToSend, null, "FlushUtilities.flushContext", null)
                // Any status other than COMPLETED leaves every row unsent, so the same data goes
                // out again on the next flush.
                if (result.status == RequestStatus.COMPLETED) {
                    // Rows are updated one at a time. If an update throws part way, the catch
                    // below returns false even though the post completed, and the rows already
                    // updated stay marked sent.
                    for (data in unsentData) {
                        data.isSent = true
                        ContextDatabase.getDatabase(context).basicDataDao().update(data)
                    }
                    isSuccessful = true
                } else {
                    Logger.appendTag(TAG_CM).e("Sending Cyrizo' ContextPlugin data to Server Failed.")
                }
            } catch (e: Exception) {
                // Exceptions from the post or the database are only logged. The caller sees false.
                Logger.exception("ContextManager.flushContextData", e)
            }
        }

        return isSuccessful
    }

    /**
     * Will refresh only the given plugin
     *
     * @param mContext cannot be null
     * @param plugin   an instance of [CyrizoContextPlugin]
     */
    @JvmStatic
    fun refresh(mContext: Context, plugin: CyrizoContextPlugin) {
        // Returns at once. Failures are only logged by the handler.
        coroutineScope.launch(exceptionHandlerBuilder("Error refresh the context plugins.")) {
            refreshSync(mContext, plugin)
        }
    }

    /**
     * Will refresh only the given plugin
     *
     * @param mContext cannot be null
     * @param plugin   an instance of [CyrizoContextPlugin]
     */
    @JvmStatic
    fun refreshSync(mContext: Context, plugin: CyrizoContextPlugin) {
        val user = CommonsDatabase.getDatabase(mContext).userDao().getActiveUser()
        if (user != null && user.isOptedIn) {
            Logger.appendTag(TAG_CM).d("Refreshing Context Plugins")
            plugin.onRefresh(mContext)
        }
        // The plugin is inserted whether or not it was refreshed, so opt-out does not keep it out
        // of the table.
        ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().insert(plugin)
    }

    /**
     * Refreshes the context for all registered plugins.
     *
     * @param mContext
     * @param callback  success result will be executed once all context plugins have been refreshed.
     */
    @JvmStatic
    fun refreshAll(mContext: Context?, callback: BasicResultCallback?) {
        // Java callers may pass null. In that case only an error is logged and the callback is
        // never invoked.
        if (mContext == null) {
            Logger.appendTag(TAG_CM).e("The Context parameter cannot be null.")
            return
        }
        coroutineScope.launch(exceptionHandlerBuilder("Error refresh all the context plugins.")) {
            refreshAllSync(mContext, callback)
        }
    }

    /**
     * Refreshes the context for all registered plugins.
     *
     * @param mContext
     * @param callback  success result will be executed once all context plugins have been refreshed.
     */
    @JvmStatic
    private fun refreshAllSync(mContext: Context, callback: BasicResultCallback?) {
        val user = CommonsDatabase.getDatabase(mContext).userDao().getActiveUser()

        // No executor is needed because this already runs on the coroutine. The callback is posted
        // to the main looper.
        val result = BasicResult(callback, Handler(Looper.getMainLooper()))

        if (user != null) {
            if (user.isOptedIn) {
                // Only plugins stored by start or refresh are listed, and of those only running
                // ones are refreshed. An empty list still reports success.
                try {
                    val cyrizoContextPluginList = ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().getAll()
                    for (plugin in cyrizoContextPluginList) {
                        if (plugin.isRunning) {
                            Logger.appendTag(TAG_CM).d("Refreshing Context Plugins " + plugin.contextPluginRetriever.name)
                            plugin.onRefresh(mContext)
                        }
                    }
                    // Reached only if every onRefresh returns. An exception from reading or
                    // refreshing a plugin fails the result instead.
                    result.setSuccess()
                } catch (e: Exception) {
                    result.setFailed(CyrizoException(e.message, e))
                }
            } else {
                result.setFailed(UserOptedOutException("User has Opt out from Cyrizo"))
            }
        } else {
            result.setFailed(NotConnectedException("No User has Connected to Cyrizo"))
        }
    }

    /**
     * Will start the plugin and execute the onStart method.
     *
     * @param mContext
     * @param plugin   : CyrizoContextPlugin
     */
    @JvmStatic
    fun start(mContext: Context, plugin: CyrizoContextPlugin) {
        coroutineScope.launch(exceptionHandlerBuilder("Error starting the context plugins.")) {
            startSync(mContext, plugin)
        }
    }

    /**
     * Will start the plugin and execute the onStart method.
     *
     * @param mContext
     * @param plugin   : CyrizoContextPlugin
     */
    @JvmStatic
    fun startSync(mContext: Context, plugin: CyrizoContextPlugin) {
        val user = CommonsDatabase.getDatabase(mContext).userDao().getActiveUser()
        // Dispatch goes by the retriever's base type, so a subclass of a plugin service (the
        // weather service extends the location service) is started like the others.
        if (CyrizoContextPluginsWorker::class.java.isAssignableFrom(plugin.contextPluginRetriever)) {
            if (user != null && user.isOptedIn) {
                Logger.appendTag(TAG_CM).d("Starting Context Plugins using workers")
                plugin.onStart(mContext)
            }
            // A worker plugin is stored even for an opted-out or absent user, so it is in the
            // table for later refreshAll and resumeAll calls. onStart runs only for an opted-in
            // user.
            ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().insert(plugin)
        } else if (CyrizoContextPluginService::class.java.isAssignableFrom(plugin.contextPluginRetriever)) {
            val intent = Intent(mContext, plugin.service)
            // A service plugin whose service is not found by isServiceDefined is neither started
            // nor stored. The error is only logged.
            if (ContextUtilities.isServiceDefined(mContext, intent)) {

                if (user != null && user.isOptedIn) {
                    Logger.appendTag(TAG_CM).d("Starting Context Plugins using services")

                    plugin.onStart(mContext)
                }

                ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().insert(plugin)
            } else {
                Logger.appendTag(TAG_CM).e("Cannot start Context Plugin: In order to start the plugin you need to add the corresponding " + plugin.service!!.simpleName + " service in your manifest.")
            }
        } else {
            Logger.appendTag(TAG_CM).w("This is unexpected since the CyrizoContextPlugin should either be of type CyrizoContextPluginService or CyrizoContextPluginsWorker")
        }
    }


    /**
     * Will resume the plugin and execute the onStart method.
     *
     * @param mContext
     * @param plugin   : CyrizoContextPlugin
     */
    @JvmStatic
    fun resume(mContext: Context, plugin: CyrizoContextPlugin) {
        coroutineScope.launch(exceptionHandlerBuilder("Error resuming the context plugins.")) {
            resumeSync(mContext, plugin)
        }
    }

    /**
     * Will resume the plugin and execute the onStart method.
     *
     * @param mContext
     * @param plugin   : CyrizoContextPlugin
     */
    @JvmStatic
    fun resumeSync(mContext: Context, plugin: CyrizoContextPlugin) {
        val user = CommonsDatabase.getDatabase(mContext).userDao().getActiveUser()
        // Without an active user, resume does nothing at all, including no database change.
        if (user != null) {
            resumeSync(mContext, plugin, user)
        }
    }

    /**
     * Will resume the plugin and execute the onStart method.
     *
     * @param mContext
     * @param plugin   : CyrizoContextPlugin
     * @param user     : the active user
     */
    @JvmStatic
    fun resumeSync(mContext: Context, plugin: CyrizoContextPlugin, user: User?) {
        // Resume updates an existing row instead of inserting one. For an opted-out user nothing
        // runs and nothing is written.
        if (CyrizoContextPluginsWorker::class.java.isAssignableFrom(plugin.contextPluginRetriever)) {
            if (user != null && user.isOptedIn) {
                Logger.appendTag(TAG_CM).d("Resume Context Plugins using Workers.")

                plugin.onStart(mContext)
                ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().update(plugin)
            }
        } else if (CyrizoContextPluginService::class.java.isAssignableFrom(plugin.contextPluginRetriever)) {
            val intent = Intent(mContext, plugin.service)
            if (ContextUtilities.isServiceDefined(mContext, intent)) {
                if (user != null && user.isOptedIn) {
                    Logger.appendTag(TAG_CM).d("Resume Context Plugins using Service.")

                    plugin.onStart(mContext)
                    ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().update(plugin)
                }
            } else {
                // A service plugin whose service is missing is removed from the table, so later
                // resumeAll calls no longer try it.
                ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().delete(plugin)
                Logger.appendTag(TAG_CM).e("Cannot start Context Plugin: In order to start the plugin you need to add the corresponding " + plugin.service!!.simpleName + " service in your manifest.")
            }
        } else {
            Logger.appendTag(TAG_CM).w("This is unexpected since the CyrizoContextPlugin should either be of type CyrizoContextPluginService or CyrizoContextPluginsWorker")
        }
    }

    /**
     * Stop a single plugin
     *
     * @param mContext
     * @param plugin   single plugin to be stop
     */
    @JvmStatic
    fun stop(mContext: Context, plugin: CyrizoContextPlugin) {
        coroutineScope.launch(exceptionHandlerBuilder("Error stopping the context plugins.")) {
            stopSync(mContext, plugin)
        }
    }

    /**
     * Stop a single plugin
     *
     * @param mContext
     * @param plugin   single plugin to be stop
     */
    @JvmStatic
    fun stopSync(mContext: Context, plugin: CyrizoContextPlugin) {
        Logger.appendTag(TAG_CM).d("Stopping Context Plugins.")

        // stop and pause both call onStop. stop deletes the row, so resumeAll will not bring the
        // plugin back, while pause keeps it.
        plugin.onStop(mContext)
        ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().delete(plugin)
    }

    /**
     * Pause a single plugin
     *
     * @param mContext
     * @param cyrizoContextPlugin single plugin to be pause
     */
    @JvmStatic
    fun pause(mContext: Context, cyrizoContextPlugin: CyrizoContextPlugin) {
        coroutineScope.launch(exceptionHandlerBuilder("Error pausing the context plugins.")) {
            pauseSync(mContext, cyrizoContextPlugin)
        }
    }

    /**
     * Pause a single plugin
     *
     * @param mContext
     * @param cyrizoContextPlugin single plugin to be pause
     */
    @JvmStatic
    fun pauseSync(mContext: Context, cyrizoContextPlugin: CyrizoContextPlugin) {
        Logger.appendTag(TAG_CM).d("Pausing Context Plugins.")

        cyrizoContextPlugin.onStop(mContext)
        // Keeping the row with update is what lets resumeAllSync restart the plugin later.
        ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().update(cyrizoContextPlugin)
    }

    /**
     * Will Pause all installed ContextPlugin.
     *
     * @param mContext context
     */
    @JvmStatic
    fun pauseAll(mContext: Context) {
        coroutineScope.launch(exceptionHandlerBuilder("Error pausing all the context plugins.")) {
            pauseAllSync(mContext)
        }
    }

    /**
     * Will Pause all installed ContextPlugin.
     *
     * @param mContext context
     */
    @JvmStatic
    fun pauseAllSync(mContext: Context) {
        // There is no user check here, so plugins are paused whether or not anyone is opted in.
        val cyrizoContextPluginList = ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().getAll()
        for (plugin in cyrizoContextPluginList) {
            pauseSync(mContext, plugin)
        }
    }

    /**
     * Will Resume all installed ContextPlugin.
     *
     * @param mContext context
     */
    @JvmStatic
    fun resumeAll(mContext: Context) {
        coroutineScope.launch(exceptionHandlerBuilder("Error resuming all the context plugins.")) {
            resumeAllSync(mContext)
        }
    }


    /**
     * Will Resume all installed ContextPlugin.
     *
     * @param mContext context
     */
    @JvmStatic
    fun resumeAllSync(mContext: Context) {
        // The user is read once and passed to each resumeSync call instead of being queried per
        // plugin.
        val user = CommonsDatabase.getDatabase(mContext).userDao().getActiveUser()
        if (user != null) {
            val cyrizoContextPluginList = ContextDatabase.getDatabase(mContext).cyrizoContextPluginDAO().getAll()
            for (plugin in cyrizoContextPluginList) {
                resumeSync(mContext, plugin, user)
            }
        }
    }

    /**
     * This functionality will be removed from the SDK.
     *
     * Registers a service for retrieving rule collections at a specified interval (timeInSeconds)
     * <p>
     * A "Context_Rules" tag will be given to the service
     *
     * @param mContext           the application context
     * @param timeInSeconds      the interval, expressed in the given unit
     * @param timeInSecondsFlex  currently unused
     * @param unit               time unit to re-scheduling the [Task]
     */
    @Deprecated("Deprecated in version 2.3.0, will be removed in version 4.0.0",
        replaceWith = ReplaceWith("This functionality will be removed from the SDK."),
        level = DeprecationLevel.WARNING)
    @SuppressLint("RestrictedApi")
    @JvmStatic
    fun registerForRules(mContext: Context,
                         timeInSeconds: Long,
                         timeInSecondsFlex: Long,
                         unit: TimeUnit) {
        val mGcmNetworkManager = GcmNetworkManager.getInstance(mContext)
        // The period is converted to seconds. For example, timeInSeconds = 2 with unit = HOURS
        // gives 7200. setUpdateCurrent replaces any scheduled task with the same tag, and
        // timeInSecondsFlex is not used.
        val task = PeriodicTask.Builder().setTag("Context_Rules").setUpdateCurrent(true)
                .setPersisted(true).setPeriod(unit.toSeconds(timeInSeconds)).setService(ContextRulesService::class.java)
        mGcmNetworkManager.schedule(task.build())
        Logger.appendTag(TAG_CM).d("Activated: Context_Rules, Time to Refresh: $timeInSeconds")
    }

    /**
     * This functionality will be removed from the SDK.
     *
     * Registers a service for retrieving context plugins at a specified interval (timeToRefreshInSec) in seconds
     * <p>
     * A "Context_Plugin" tag will be given to the service
     * <p>
     * The Service will contain a Bundle with information for the installed Context Plugins
     *
     * @param mContext          the application context
     * @param listOfClass       a list of context plugins that needs to be retrieved, emptied by this call
     * @param timeToRefreshInSec interval in seconds
     */
    @Deprecated("Deprecated in version 2.3.0, will be removed in version 4.0.0",
        replaceWith = ReplaceWith("This functionality will be removed from the SDK."),
        level = DeprecationLevel.WARNING)
    @SuppressLint("RestrictedApi")
    @JvmStatic
    fun registerForPluginUpdates(mContext: Context, listOfClass: HashMap<String, String>, timeToRefreshInSec: Long) {

        val editor = ContextScope.getContextPreferences(mContext).edit()
        // The sizes are read before the loop below empties listOfClass.
        editor.putInt(ContextPluginsService.PREF_KEY_NUM_CPS, listOfClass.size)
        editor.putLong(ContextPluginsService.PREF_KEY_REFRESH_CPS, timeToRefreshInSec)

        val values = Bundle()
        var i = 0

        values.putInt("listOfItems", listOfClass.size)

        // entries are removed through the iterator while walking the map
        val iterator = listOfClass.entries.iterator()
        while (iterator.hasNext()) {
            // Entries are indexed by iteration order. For example, two entries give item0, class0,
            // value0, item1, class1 and value1, with class and value holding the same string.
            // Preferences keep the item and value keys.
            val (key, value) = iterator.next()
            values.putString("item$i", key)
            editor.putString("item$i", key)
            editor.putString("value$i", value)
            values.putString("class$i", value)
            values.putString("value$i", value)
            // This empties the caller's map as a side effect.
            iterator.remove()
            i++
        }

        // apply writes the preferences asynchronously.
        editor.apply()


        val mGcmNetworkManager = GcmNetworkManager.getInstance(mContext)
        // The one-off task runs within 0 to 30 seconds, so plugins are fetched soon instead of
        // only after the first full period.
        val oneTimeTask = OneoffTask.Builder().setService(ContextPluginsService::class.java)
                .setTag("Context_Plugin_Once")
                .setExecutionWindow(0, 30)
                .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                .build()
        mGcmNetworkManager.schedule(oneTimeTask)

        // The period is passed straight through as seconds, unlike registerForRules and
        // registerUploadingContext, which convert it with unit.
        val task = PeriodicTask.Builder().setExtras(values)
                .setTag("Context_Plugin").setUpdateCurrent(true)
                .setPersisted(true).setPeriod(timeToRefreshInSec).setService(ContextPluginsService::class.java)
        mGcmNetworkManager.schedule(task.build())
        Logger.appendTag(TAG_CM).d("Activated: Context_Plugin - Time to Refresh (in seconds): $timeToRefreshInSec")
    }

    /**
     * This functionality will be removed from the SDK.
     *
     * Registers a service for Context Uploading
     * <p>
     * A "Context_Uploading" tag will be given to the service
     *
     * @param mContext           the application context
     * @param priority           the context upload priority
     * @param time               the interval, expressed in the given unit
     * @param timeInSecondsFlex  currently unused
     * @param unit time unit of the interval
     */
    @Deprecated("Deprecated in version 2.3.0, will be removed in version 4.0.0",
        replaceWith = ReplaceWith("This functionality will be removed from the SDK."),
        level = DeprecationLevel.WARNING)
    @SuppressLint("RestrictedApi")
    @JvmStatic
    fun registerUploadingContext(mContext: Context, priority: ContextPriority, time: Long, timeInSecondsFlex: Long, unit: TimeUnit) {
        val values = Bundle()
        values.putInt(KEY_PRIORITY, priority.key)

        val mGcmNetworkManager = GcmNetworkManager.getInstance(mContext)
        // The priority key goes in the extras. The period is converted with unit, so time = 30 in
        // MINUTES gives 1800 seconds.
        val builder = PeriodicTask.Builder()
        builder.setExtras(values).setTag("Context_Uploading")
                .setUpdateCurrent(true)
                .setPersisted(true)
                .setRequiredNetwork(0)
                .setPeriod(unit.toSeconds(time))
                .setService(ContextUploadingService::class.java)
        mGcmNetworkManager.schedule(builder.build())
        Logger.appendTag(TAG_CM).d("Activated: Context_Uploading with Priority: " + priority.key + ", Time to Refresh: " + time)
    }

    /**
     * Registers a worker for context uploading
     *
     * @param time time interval in minutes to make re-schedule the context upload each n minutes
     */
    @SuppressLint("RestrictedApi")
    @JvmStatic
    fun registerUploadingContext(time: Long) {
        scheduleWorker(time)
    }

    /**
     * Schedules the worker for Context uploading
     *
     * @param time time interval in minutes to make re-schedule the context upload each n minutes
     */
    @SuppressLint("RestrictedApi")
    private fun scheduleWorker(time: Long) {
        val constraints = Constraints.Builder().
        setRequiredNetworkType(NetworkType.CONNECTED).build()

        // WorkManager raises any period below its 15-minute minimum to that minimum, so time = 5
        // still runs about every 15 minutes.
        val request = PeriodicWorkRequest.Builder(ContextUploadingWorker::class.java, time, TimeUnit.MINUTES).
        setConstraints(constraints).build()

        // The unique name is the worker's simple class name, the same name
        // unregisterUploadingContext() cancels. REPLACE cancels any existing schedule so the new
        // interval applies.
        WorkManager.getInstance().
        enqueueUniquePeriodicWork(ContextUploadingWorker::class.java.simpleName, ExistingPeriodicWorkPolicy.REPLACE, request)
        Logger.appendTag(TAG_CM).d("Activated: Context_Uploading , Time to Refresh: $time")
    }

    /**
     * This functionality will be removed from the SDK.
     *
     * Unregister service responsible for retrieving rules
     *
     * @param mContext the application context
     */
    @Deprecated("Deprecated in version 2.3.0, will be removed in version 4.0.0",
            replaceWith = ReplaceWith("This functionality will be removed from the SDK."),
            level = DeprecationLevel.WARNING)
    @JvmStatic
    fun unregisterFromRuleCollection(mContext: Context) {
        val intent = Intent(mContext, ContextRulesService::class.java)
        // Cancelling is attempted only when the service is defined. An IllegalArgumentException
        // from cancelTask is logged, not rethrown.
        if (ContextUtilities.isServiceDefined(mContext, intent)) {
            val mGcmNetworkManager = GcmNetworkManager.getInstance(mContext)
            try {
                mGcmNetworkManager.cancelTask("Context_Rules", ContextRulesService::class.java)
                Logger.appendTag(TAG_CM).d("UnActivated: Context_Rules")
            } catch (ex: IllegalArgumentException) {
                Logger.exception("ContextManager.unregisterFromRuleCollection", ex)
            }
        }

        // This is logged whether or not a task was cancelled.
        Logger.appendTag(TAG_CM).d("Unregistered service for retrieving rules.")
    }

    /**
     * This functionality will be removed from the SDK.
     *
     * Unregister service responsible for context uploading
     *
     * Since [GcmNetworkManager] API deprecated, instead using [WorkManager] API,
     * use [ContextManager.unregisterUploadingContext] instead.
     *
     * @param mContext the application context
     */
    @Deprecated("Deprecated in version 2.3.0, will be removed in version 4.0.0",
        replaceWith = ReplaceWith("Since [GcmNetworkManager] API deprecated, instead using [WorkManager] API."),
        level = DeprecationLevel.WARNING)
    @JvmStatic
    fun unregisterUploadingContext(mContext: Context) {
        val intent = Intent(mContext, ContextUploadingService::class.java)
        if (ContextUtilities.isServiceDefined(mContext, intent)) {
            val mGcmNetworkManager = GcmNetworkManager.getInstance(mContext)
            try {
                mGcmNetworkManager.cancelTask("Context_Uploading", ContextUploadingService::class.java)
                Logger.appendTag(TAG_CM).d("UnActivated: Context_Uploading")
            } catch (ex: IllegalArgumentException) {
                Logger.exception("ContextManager.unregisterUploadingContext", ex)
            }
        }
        Logger.appendTag(TAG_CM).d("Unregistered service for UploadingContext.")
    }


    /**
     * Cancels the worker responsible for context uploading.
     */
    @JvmStatic
    fun unregisterUploadingContext() {
        // Must use the same unique name as scheduleWorker, or the periodic upload keeps running.
        WorkManager.getInstance().cancelUniqueWork(ContextUploadingWorker::class.java.simpleName)
        Logger.appendTag(TAG_CM).d("ContextManager.unregisterPluginContext Completed")
    }

    /**
     *
     * Unregister service for handling context plugins
     * Since [GcmNetworkManager] API deprecated, instead using [WorkManager] API.
     *
     * @param mContext the application context
     */
    @Deprecated("Deprecated in version 2.3.0, will be removed in version 4.0.0",
        replaceWith = ReplaceWith("Since [GcmNetworkManager] API deprecated, instead using [WorkManager] API."),
        level = DeprecationLevel.WARNING)
    @JvmStatic
    fun unregisterPluginContext(mContext: Context) {
        val intent = Intent(mContext, ContextPluginsService::class.java)
        if (ContextUtilities.isServiceDefined(mContext, intent)) {
            val mGcmNetworkManager = GcmNetworkManager.getInstance(mContext)
            try {
                mGcmNetworkManager.cancelTask("Context_Plugin", ContextPluginsService::class.java)
                Logger.appendTag(TAG_CM).d("UnActivated: Context_Plugin")
            } catch (ex: IllegalArgumentException) {
                Logger.exception("ContextManager.unregisterPluginContext", ex)
            }
        }

        Logger.appendTag(TAG_CM).d("Unregistered service for uploading Context Plugins.")
    }

    /**
     * Returns a successful ObjectResult containing the data represented by the given pluginID
     *
     * Example: In order to retrieve the AudioContextData class
     *
     * ```
     * getData(mContext, ContextConstant.Types.Audio, new ObjectResultCallback<AudioData>() {
     *      public void onSuccess(AudioData data) { ... }
     * });
     * ```
     *
     * @param pluginID - Bundle id of the corresponding context
     * @param subclass subclass of the context data of which you want to retrieve
     * @param callback result object of the corresponding context
     * @param <T> Subclasses of [ContextData]
     * @return either a successful or failed [ObjectResult]
     */
    @SuppressLint("RestrictedApi")
    @JvmStatic
    private fun <T : ContextData> getDataPrivate(context: Context, pluginID: String, subclass: Class<T>, callback: ObjectResultCallback<T>?): ObjectResult<T> {
        val objectResult = ObjectResult<T>(callback, Handler(Looper.getMainLooper()), Executors.newSingleThreadExecutor())

        objectResult.executorService.execute {
            val storedData = ContextDatabase.getDatabase(context).basicDataDao().get(pluginID)

            // With no stored row for pluginID, or a row whose value is null, the result fails.
            if (storedData != null && storedData.valueAsString != null) {
                try {
                    val data = subclass.newInstance()
                    // The stored JSON fills the new instance, and the time comes from the row's
                    // timestamp, not from the moment of reading.
                    data.fromJson(storedData.valueAsString)
                    data.setTime(storedData.timestamp)
                    val result = Result<T?>(200, "")
                    result.response = data
                    objectResult.result = result
                } catch (e: Exception) {
                    objectResult.result = Result<T?>(CyrizoException(e.message), "")
                    Logger.e("Exception on ContextManager.getData")
                }

            } else {
                objectResult.result = Result<T?>(CyrizoException("No data stored for $pluginID"), "")
            }
        }
        // Returned before the background lookup finishes. The value arrives later through the
        // callback on the main looper.
        return objectResult
    }
}
