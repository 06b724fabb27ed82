/*
 * Describes one context plugin as a Room row keyed by its class, and starts, stops or refreshes it
 * either as WorkManager work or as an Android service. The Builder picks the class (a worker, a
 * service, or a reserved plugin mapped to one), converts refresh and flex times to seconds, and
 * the private constructor enforces the notification rules. onStart, onStop and onRefresh then
 * dispatch on the stored class's ancestry: workers get a one-time plus a unique periodic request,
 * and services get either a foreground start or a GCM periodic task. Scheduling one kind also
 * stops and deletes the stored row of its counterpart of the other kind, on a background
 * coroutine.
 */
package com.cyrizo.context.plugins

import android.app.ActivityManager
import android.app.Notification
import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.support.v4.content.ContextCompat
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.cyrizo.commons.library.logging.Logger
import com.cyrizo.context.ContextScope
import com.cyrizo.context.ReservedContextPlugin
import com.cyrizo.context.db.ContextDatabase
import com.cyrizo.context.exceptions.InvalidContextPluginException
import com.cyrizo.context.plugins.activity.ActivityContextPluginService
import com.cyrizo.context.plugins.activity.ActivityContextPluginWorker
import com.cyrizo.context.plugins.activity.ActivityRecognitionJobIntent
import com.cyrizo.context.plugins.battery.BatteryContextPluginService
import com.cyrizo.context.plugins.battery.BatteryContextPluginWorker
import com.cyrizo.context.plugins.beacon.BeaconScanningService
import com.cyrizo.context.plugins.carrier.CarrierContextPluginService
import com.cyrizo.context.plugins.carrier.CarrierContextPluginWorker
import com.cyrizo.context.plugins.fitness.FitnessContextPluginService
import com.cyrizo.context.plugins.fitness.FitnessContextPluginWorker
import com.cyrizo.context.plugins.language.LanguageContextPluginService
import com.cyrizo.context.plugins.language.LanguageContextPluginWorker
import com.cyrizo.context.plugins.location.LocationContextPluginService
import com.cyrizo.context.plugins.location.LocationContextPluginWorker
import com.cyrizo.context.plugins.network.NetworkContextPluginService
import com.cyrizo.context.plugins.network.NetworkContextPluginWorker
import com.cyrizo.context.plugins.weather.WeatherContextPluginService
import com.cyrizo.context.plugins.weather.WeatherContextPluginWorker
import com.cyrizo.context.services.CyrizoContextPluginService
import com.cyrizo.context.services.CyrizoContextPluginsWorker
import com.cyrizo.context.utils.ContextUtilities
import com.google.android.gms.gcm.GcmNetworkManager
import com.google.android.gms.gcm.PeriodicTask
import com.google.android.gms.gcm.Task
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Logging tag for Context Plugins
 */
internal const val TAG_CONTEXT_PLUGIN = "ContextPlugin"

/**
 * Both times are in seconds. contextPluginRetriever is the primary key and holds the worker or
 * service class that does the work. The isRunning parameter only seeds the property of the same
 * name below.
 */
@Entity(tableName = CyrizoContextPlugin.TABLE)
class CyrizoContextPlugin(@ColumnInfo(name = COLUMN_REFRESH_TIME_FLEX) val refreshTimeFlex: Long,
                           @ColumnInfo(name = COLUMN_REFRESH_TIME) val refreshTime: Long,
                           isRunning: Boolean,
                           @PrimaryKey @ColumnInfo(name = COLUMN_SERVICE) val contextPluginRetriever: Class<*>)
    : ContextPlugin {

  companion object {
    /**
     * Preference key for a plugin's refresh time; for example, BatteryContextPluginService gives
     * "ContextPlugin-BatteryContextPluginService". scheduleService writes refreshTime under it on
     * the GCM path.
     */
    fun getPrefName(classToBeSaved : Class<*>) : String = "ContextPlugin-${classToBeSaved.simpleName}"
    const val TABLE = "cyrizo_context_plugin"

    const val COLUMN_REFRESH_TIME_FLEX = "refresh_time_flex"
    const val COLUMN_REFRESH_TIME = "refresh_time"
    const val COLUMN_SERVICE = "service"
    const val COLUMN_IS_RUNNING = "running"

    /**
     * Intent and Bundle keys: the foreground notification travels under EXTRA_NOTIFICATION, and
     * setBundle puts refreshTime under EXTRA_MINIMUM_REFRESH_TIME.
     */
    const val EXTRA_NOTIFICATION = "cyrizo_extra_notification"
    const val EXTRA_MINIMUM_REFRESH_TIME = "cyrizo_minimum_refresh_time"

    private fun isWorkerClass(contextPluginRetriever: Class<*>): Boolean {
      return checkClass(CyrizoContextPluginsWorker::class.java, contextPluginRetriever)
    }

    private fun isServiceClass(contextPluginRetriever: Class<*>): Boolean {
      return checkClass(CyrizoContextPluginService::class.java, contextPluginRetriever)
    }

    /**
     * Walks the superclass chain recursively and is true if any ancestor equals classLookup. The
     * class itself is never compared, so passing CyrizoContextPluginsWorker itself gives false.
     * The walk ends at Object, whose superclass is null.
     */
    internal fun checkClass(classLookup: Class<*>, contextPluginRetriever: Class<*>): Boolean {
      if (contextPluginRetriever.superclass == null) return false
      return (contextPluginRetriever.superclass == classLookup) || checkClass(classLookup, contextPluginRetriever.superclass)
    }
  }

  /**
   * Stored in its own column, and only this class can change it: scheduling paths set it true and
   * cancel paths set it false.
   */
  @ColumnInfo(name = COLUMN_IS_RUNNING)
  var isRunning: Boolean = isRunning
    private set

  /**
   * Room ignores this field and extras, so an instance that Room builds from a row has both null.
   * That matters in scheduleService, which starts a foreground service only when a notification is
   * present.
   */
  @Ignore
  private var foregroundServiceNotification: Notification? = null
  @Ignore
  private var extras: Bundle? = null
  /**
   * Falls back to the shared Bundle.EMPTY, which setBundle replaces with a new Bundle before
   * writing into it.
   */
  private val extrasOrEmpty: Bundle
    get() = extras ?: Bundle.EMPTY

  /**
   * Assigned only inside the two cancel-if-exists methods, each of which fetches it from
   * ContextDatabase.getDatabase first.
   */
  @Ignore
  private var contextDatabase: ContextDatabase? = null

  /**
   * This is null unless the stored class extends CyrizoContextPluginsWorker somewhere in its
   * hierarchy.
   */
  private val worker: Class<out CyrizoContextPluginsWorker>?
    get() = when {
          isWorkerClass(contextPluginRetriever) -> contextPluginRetriever as Class<out CyrizoContextPluginsWorker>
          else -> null
        }

  /**
   * Null unless the stored class has CyrizoContextPluginService as an ancestor. Every service path
   * in this class still reads it, despite the deprecation.
   */
  @Deprecated(message = "Using this function to get the Service for a Plugin is Deprecated, Instead use Worker for the periodic task.Replace with getWorker() to get the [CyrizoContextPluginsWorker] for plugin [CyrizoContextPlugin].deprecated in version 1.19.0, will be removed in version 3.0.0", replaceWith = ReplaceWith("getWorker()"))
  val service: Class<out CyrizoContextPluginService>?
    get() = when {
          isServiceClass(contextPluginRetriever) -> contextPluginRetriever as Class<out CyrizoContextPluginService>
          else -> null
        }
  /**
   * True for refresh times under 60 seconds, which select the foreground-service path. The beacon
   * sentinel of -99 is also below 60, so the beacon plugin always takes that path.
   */
  private fun isCustomRefreshSet(): Boolean = refreshTime < 60

  /**
   * Collects settings for one plugin, with both times defaulting to 60 seconds. Whichever of
   * setWorker or setService ran last decides isWorker, and the constructor reads only that kind's
   * class.
   */
  class Builder {
    internal var timeInSeconds = 60L
    internal var foregroundServiceNotification: Notification? = null
    internal var timeInSecondsFlex = 60L
    internal var extras: Bundle? = null
    /**
     * Sentinel refresh value that marks the beacon plugin. setRefreshTime ignores calls while it
     * is set, and the plugin constructor requires a notification when it is present.
     */
    internal val BEACON_UNIQUE_ID = -99

    internal var taskWorker: Class<out CyrizoContextPluginsWorker>? = null
    internal var taskService: Class<out CyrizoContextPluginService>? = null
    internal var isWorker = false

    @Deprecated(message = "Using this constructor to specify Service for a Plugin is Deprecated, Instead provide the Class which extends a Worker [CyrizoContextPluginsWorker] as the parameter.deprecated in version 1.19.0, will be removed in version 3.0.0", replaceWith = ReplaceWith("[CyrizoContextPlugin.Builder(CyrizoContextPluginsWorker)]"))
    constructor(serviceClass: Class<out CyrizoContextPluginService>) {
      setService(serviceClass)
    }

    /**
     * Passing isWorker = false records no class at all, so both taskWorker and taskService stay
     * null.
     */
    constructor(workerClass: Class<out CyrizoContextPluginsWorker>, isWorker: Boolean = true) {
      if (isWorker)
        setWorker(workerClass)
    }

    /**
     * Reserved plugins map to their worker class, except BEACON, which becomes
     * BeaconScanningService.
     */
    constructor(plugin: ReservedContextPlugin) {
      assignWorker(plugin)
    }

    /**
     * With isWorker false the reserved plugin maps to its service class instead.
     */
    @Deprecated(message = "Using this constructor to assign Service for a Plugin is Deprecated, Instead provide the Class which extends a Worker [CyrizoContextPluginsWorker] as the parameter.deprecated in version 1.19.0, will be removed in version 3.0.0", replaceWith = ReplaceWith("[CyrizoContextPlugin.Builder(ReservedContextPlugin.PLUGIN)]"))
    constructor(plugin: ReservedContextPlugin, isWorker: Boolean) {
      if (isWorker) {
        assignWorker(plugin)
      } else {
        assignService(plugin)
      }
    }

    /**
     * BEACON has no worker, so it is built as a service. Its refresh time is set to the sentinel
     * and its flex to 60 seconds. Unmatched values only log a message and leave the builder
     * without a class.
     */
    private fun assignWorker(plugin: ReservedContextPlugin) {
      when (plugin) {
        ReservedContextPlugin.BATTERY -> setWorker(BatteryContextPluginWorker::class.java)
        ReservedContextPlugin.LOCATION -> setWorker(LocationContextPluginWorker::class.java)
        ReservedContextPlugin.CARRIER -> setWorker(CarrierContextPluginWorker::class.java)
        ReservedContextPlugin.WEATHER -> setWorker(WeatherContextPluginWorker::class.java)
        ReservedContextPlugin.NETWORK_CONNECTIVITY -> setWorker(NetworkContextPluginWorker::class.java)
        ReservedContextPlugin.ACTIVITY -> setWorker(ActivityContextPluginWorker::class.java)
        ReservedContextPlugin.LANGUAGE -> setWorker(LanguageContextPluginWorker::class.java)
        ReservedContextPlugin.FITNESS -> setWorker(FitnessContextPluginWorker::class.java)
        ReservedContextPlugin.BEACON -> {
          isWorker = false
          timeInSeconds = BEACON_UNIQUE_ID.toLong()
          timeInSecondsFlex = 60
          setService(BeaconScanningService::class.java)
        }
        else -> Logger.appendTag(TAG_CONTEXT_PLUGIN).d("Worker for this Plugin Not Available")
      }
    }

    /**
     * Unlike assignWorker, BEACON here keeps the flex time it already had and only sets the
     * refresh sentinel.
     */
    private fun assignService(plugin: ReservedContextPlugin) {
      when (plugin) {
        ReservedContextPlugin.BATTERY -> setService(BatteryContextPluginService::class.java)
        ReservedContextPlugin.CARRIER -> setService(CarrierContextPluginService::class.java)
        ReservedContextPlugin.LOCATION -> setService(LocationContextPluginService::class.java)
        ReservedContextPlugin.WEATHER -> setService(WeatherContextPluginService::class.java)
        ReservedContextPlugin.NETWORK_CONNECTIVITY -> setService(NetworkContextPluginService::class.java)
        ReservedContextPlugin.ACTIVITY -> setService(ActivityContextPluginService::class.java)
        ReservedContextPlugin.LANGUAGE -> setService(LanguageContextPluginService::class.java)
        ReservedContextPlugin.FITNESS -> setService(FitnessContextPluginService::class.java)
        ReservedContextPlugin.BEACON -> {
          setService(BeaconScanningService::class.java)
          timeInSeconds = BEACON_UNIQUE_ID.toLong()
        }
        else -> Logger.appendTag(TAG_CONTEXT_PLUGIN).d("Invalid Plugin")
      }
    }

    @Throws(InvalidContextPluginException::class)
    fun build(): CyrizoContextPlugin {
      // Zero can reach this point through setRefreshTime on the service path with a sub-second
      // value. For example, 500 milliseconds converts to 0 seconds, which becomes 60 here.
      if (timeInSeconds == 0L) { // if someone calls Build without settingRefreshTime
        timeInSeconds = 60
      }
      if (timeInSecondsFlex == 0L) { // if someone calls Build without setting refreshTimeFlex
        timeInSecondsFlex = 60
      }
      // Worker plugins are raised to WorkManager's minimum periodic interval (900 s) and minimum
      // flex (300 s); longer times stored by setRefreshTime are kept.
      return if (isWorker) {
        // Reapplying the worker minimums here also covers builders that never called
        // setRefreshTime. For example, the 60-second defaults become a 900-second refresh and a
        // 300-second flex.
        setRefreshTimeForWorker(timeInSeconds, TimeUnit.SECONDS)
        setFlexTimeForWorker(timeInSecondsFlex, TimeUnit.SECONDS)
        Logger.appendTag(TAG_CONTEXT_PLUGIN).d("worker build")
        // The constructor validates the notification rules and can throw IllegalStateException.
        CyrizoContextPlugin(this)

      } else {
        Logger.appendTag(TAG_CONTEXT_PLUGIN).d("service build")
        CyrizoContextPlugin(this)
      }
    }

    fun setExtras(extras: Bundle): Builder {
      this.extras = extras
      return this
    }

    /**
     * On the worker path, times are clamped to WorkManager's minimums. On the service path they
     * are converted unclamped, so a time under 60 seconds makes build require a foreground
     * notification.
     */
    fun setRefreshTime(time: Long, flexTime: Long, unit: TimeUnit): Builder {
      if (timeInSeconds == BEACON_UNIQUE_ID.toLong()) return this // safe guard for beacon plugin. Not allowing user to change the refreshTime.
      if (isWorker) {
        setRefreshTimeForWorker(time, unit)
        setFlexTimeForWorker(flexTime,unit)
      } else {
        timeInSeconds = unit.toSeconds(time)
        timeInSecondsFlex = unit.toSeconds(flexTime)
      }
      return this
    }

    /**
     * Only SECONDS, MINUTES and MILLISECONDS get the 900-second floor here; for example, 10
     * MINUTES becomes 900 and 20 MINUTES becomes 1200. Other units are converted as given, and
     * build later reapplies the floor in SECONDS.
     */
    private fun setRefreshTimeForWorker(time: Long, timeUnit: TimeUnit) {
      when (timeUnit) {
        TimeUnit.SECONDS -> {
          if (time < 900) {
            timeInSeconds = TimeUnit.SECONDS.toSeconds(900) // 15 minutes
          } else {
            timeInSeconds = TimeUnit.SECONDS.toSeconds(time)
          }
        }
        TimeUnit.MINUTES -> {
          if (time < 15) {
            timeInSeconds = TimeUnit.MINUTES.toSeconds(15)
          } else {
            timeInSeconds = TimeUnit.MINUTES.toSeconds(time) // We need it in seconds since we are storing this time
          }
        }
        TimeUnit.MILLISECONDS -> {
          if (time < 900000) {
            timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(900000) //15 minutes
          } else {
            timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(time) // We need it in seconds since we are storing this time
          }
        }
        else -> timeInSeconds = timeUnit.toSeconds(time)
      }
    }

    /**
     * Specifies the flex time in seconds. Adjusting like this lets you save the flex time in the correct format
     * which is seconds
     */
    private fun setFlexTimeForWorker(flexTime: Long, timeUnit: TimeUnit) {
      // Same scheme with a 300-second floor. For example, 2 MINUTES becomes 300 and 10 MINUTES
      // becomes 600.
      when (timeUnit) {
        TimeUnit.SECONDS -> {
          if (flexTime < 300) {
            timeInSecondsFlex = TimeUnit.SECONDS.toSeconds(300) // 5 minutes
          } else {
            timeInSecondsFlex = TimeUnit.SECONDS.toSeconds(flexTime)
          }
        }
        TimeUnit.MINUTES -> {
          if (flexTime < 5) {
            timeInSecondsFlex = TimeUnit.MINUTES.toSeconds(5)
          } else {
            timeInSecondsFlex = TimeUnit.MINUTES.toSeconds(flexTime) // We need it in seconds since we are storing this time
          }
        }
        TimeUnit.MILLISECONDS -> {
          if (flexTime < 300000) {
            timeInSecondsFlex = TimeUnit.MILLISECONDS.toSeconds(300000) //5 minutes
          } else {
            timeInSecondsFlex = TimeUnit.MILLISECONDS.toSeconds(flexTime) // We need it in seconds since we are storing this time
          }
        }
        else -> timeInSecondsFlex = timeUnit.toSeconds(flexTime)
      }
    }


    /**
     * Required when the refresh time is under 60 seconds and for the beacon plugin.
     * scheduleService passes it to the service under EXTRA_NOTIFICATION.
     */
    fun setForegroundServiceNotification(foregroundServiceNotification: Notification): Builder {
      this.foregroundServiceNotification = foregroundServiceNotification
      return this
    }

    private fun setWorker(worker: Class<out CyrizoContextPluginsWorker>) {
      isWorker = true
      taskWorker = worker
    }

    private fun setService(service: Class<out CyrizoContextPluginService>) {
      isWorker = false
      taskService = service
    }
  }

  /**
   * The chosen class must be non-null, because the cast to a non-null Class throws on null. A
   * built plugin always starts with isRunning false.
   */
  private constructor(builder: Builder) : this(
      builder.timeInSecondsFlex,
      builder.timeInSeconds,
      false,
      if (builder.isWorker) builder.taskWorker as Class<out CyrizoContextPluginsWorker> else builder.taskService as Class<out CyrizoContextPluginService>) {
    if (builder.extras != null)
      extras = builder.extras
    foregroundServiceNotification = builder.foregroundServiceNotification
    // For example, a service with a 30-second refresh and no notification throws here, while 60
    // seconds passes and later uses GCM scheduling.
    if (refreshTime != builder.BEACON_UNIQUE_ID.toLong() && (refreshTime < 60 && foregroundServiceNotification == null)) {
      throw IllegalStateException("foregroundServiceNotification cannot be null if refresh time is less than 60 seconds. Use Builder.setForegroundServiceNotification().")
    } else if (refreshTime == builder.BEACON_UNIQUE_ID.toLong() && foregroundServiceNotification == null) {
      throw IllegalStateException("You are attempting to initialize the Beacon plugin. In order to do this you must pass a foreground notification using the Builder.setForegroundServiceNotification() method.")
    }
  }

  /**
   * Only simple class names are compared, against this plugin's worker or service. Which one is
   * chosen depends on whether other's direct superclass is CyrizoContextPluginsWorker. Times,
   * running state and extras play no part.
   */
  override fun equals(other: Any?): Boolean {
    if (other !is CyrizoContextPlugin) {
      return false
    }
    return if (other.contextPluginRetriever.superclass == CyrizoContextPluginsWorker::class.java) {
      other.contextPluginRetriever.simpleName == worker?.simpleName
    } else {
      other.contextPluginRetriever.simpleName == service?.simpleName
    }
  }

  /**
   * Any class that is not a worker, including one that is not a service either, goes to
   * scheduleService.
   */
  override fun onStart(context: Context) {
    if (isWorkerClass(contextPluginRetriever)) {
      scheduleWorkers(context) // instead of starting a service start a worker
    } else {
      scheduleService(context)
    }
  }

  /**
   * For the activity worker, recognition updates are removed through the job service's companion
   * before its unique periodic work is cancelled by simple name.
   */
  override fun onStop(context: Context) {
    Logger.appendTag(TAG_CONTEXT_PLUGIN).d("onStop(): ${contextPluginRetriever.name}")
    if (isServiceClass(contextPluginRetriever)) {
      cancelService(context)
    } else if (isWorkerClass(contextPluginRetriever)) {
      if (contextPluginRetriever == ActivityContextPluginWorker::class.java) {
        ActivityRecognitionJobIntent.removeActivityUpdatesButtonHandler()
      }
      cancelWorkByName(contextPluginRetriever.simpleName)
    }
  }

  /**
   * Workers only get an extra one-time run. Services are rescheduled, and on the GCM path
   * setUpdateCurrent(true) replaces the existing task with the same tag.
   */
  override fun onRefresh(context: Context) {
    if (isWorkerClass(contextPluginRetriever)) {
      scheduleOneTimeWorkers()
    } else if (isServiceClass(contextPluginRetriever)) {
      scheduleService(context)
    }
  }

  /**
   * The coroutine that removes the counterpart worker row runs concurrently with the scheduling
   * below, with no ordering between the two.
   */
  private fun scheduleService(context: Context) {
    CoroutineScope(Dispatchers.Default).launch {
      cancelPluginWorkerIfExists(context, service)
    }
    if (isCustomRefreshSet()) {
      // Skips the start, leaving isRunning unchanged, when the service is already running or no
      // notification is held.
      if (!isServiceRunning(context, service as Class<out CyrizoContextPluginService>) && foregroundServiceNotification != null) {
        val intent = Intent(context, service).apply {
          val extra = setBundle()
          extra.putParcelable(EXTRA_NOTIFICATION, foregroundServiceNotification)
          putExtras(extra)
        }
        ContextCompat.startForegroundService(context, intent)
        isRunning = true
      }
    } else {
      // apply() writes the preference asynchronously.
      val editor: SharedPreferences.Editor = ContextScope.getContextPreferences(context).edit()
      editor.putLong(getPrefName(contextPluginRetriever), refreshTime)
      editor.apply()
      // The task is tagged with the service's simple name, so cancelService can find it. Period
      // and flex are in seconds, and the task is persisted.
      GcmNetworkManager.getInstance(context).schedule(
          PeriodicTask.Builder()
              .setTag(service?.simpleName)
              .setExtras(setBundle())
              .setPeriod(refreshTime)
              .setUpdateCurrent(true)
              .setPersisted(true)
              .setFlex(refreshTimeFlex)
              .setRequiredNetwork(Task.NETWORK_STATE_ANY)
              .setService(service)
              .build()
      )
      isRunning = true
    }
  }

  /**
   * Mirrors scheduleService's branch choice. On the GCM path the task is cancelled only when
   * ContextUtilities.isServiceDefined accepts the intent, and an IllegalArgumentException is
   * logged. isRunning becomes false in every case.
   */
  private fun cancelService(context: Context) {
    if (isCustomRefreshSet()) {
      if (isServiceRunning(context, service)) {
        val intent = Intent(context, service)
        context.stopService(intent)
      }
    } else {
      val intent = Intent(context, service)
      if (ContextUtilities.isServiceDefined(context, intent)) {
        val mGcmNetworkManager = GcmNetworkManager.getInstance(context)
        try {
          mGcmNetworkManager.cancelTask(service?.simpleName, service)
        } catch (ex: IllegalArgumentException) {
          Logger.exception("CyrizoContextPlugin.stop", ex)
        }
      }
    }
    isRunning = false
  }

  /**
   * Matches full class names against ActivityManager.getRunningServices, which on newer Android
   * versions reports only the caller's own services. A null class name matches nothing, so the
   * result is false.
   */
  private fun isServiceRunning(mContext: Context, serviceClass: Class<out CyrizoContextPluginService>?): Boolean {
    val manager = mContext.getSystemService(Context.ACTIVITY_SERVICE)
    if (manager is ActivityManager) {
      for (runningService in manager.getRunningServices(Integer.MAX_VALUE)) {
        if (serviceClass?.name == runningService.service.className) {
          Logger.appendTag(TAG_CONTEXT_PLUGIN).d("unregisterUploadingContext Completed")
          Logger.appendTag(TAG_CONTEXT_PLUGIN).d("isServiceRunning: ${runningService.service.className}, true")
          return true
        }
      }
    }
    Logger.appendTag(TAG_CONTEXT_PLUGIN).d("isServiceRunning: ${serviceClass?.name}, false")
    return false
  }

  //WORKER MANAGER - SCHEDULING
  private fun scheduleWorkers(context: Context) {
    // The row lookup and delete run on Dispatchers.Default, off the caller's thread.
    CoroutineScope(Dispatchers.Default).launch {
      cancelPluginServiceIfExists(context, worker)
    }
    // a one time run first, then the periodic schedule
    scheduleOneTimeWorkers()
    val workerClass = worker
    if (workerClass != null) {
      // WorkManager runs the work within the last refreshTimeFlex seconds of each refreshTime
      // period. For example, 900 and 300 mean somewhere in the final 5 minutes of every 15.
      val workRequest = PeriodicWorkRequest.Builder(workerClass, refreshTime, TimeUnit.SECONDS, refreshTimeFlex, TimeUnit.SECONDS).build()
      // REPLACE means calling onStart again cancels the existing schedule and starts a new one
      // under the same name.
      WorkManager.getInstance().enqueueUniquePeriodicWork(workerClass.simpleName, ExistingPeriodicWorkPolicy.REPLACE, workRequest)
      isRunning = true
    } else {
      Logger.appendTag(TAG_CONTEXT_PLUGIN).e("Error Scheduling the Worker Request")
    }
  }

  /**
   * The name gets a "_OneTimeWorker" suffix so it never collides with the periodic work. REPLACE
   * drops a still-pending run before enqueueing the new one.
   */
  private fun scheduleOneTimeWorkers() {
    val workerClass = worker
    if (workerClass != null) {
      val workRequest = OneTimeWorkRequest.Builder(workerClass).build()
      val oneTimeWorkerName = workerClass.simpleName + "_OneTimeWorker"
      WorkManager.getInstance().enqueueUniqueWork(oneTimeWorkerName, ExistingWorkPolicy.REPLACE, workRequest)
      isRunning = true
    } else {
      Logger.appendTag(TAG_CONTEXT_PLUGIN).e("Error Scheduling the Worker Request")
    }
  }

  /**
   * Maps each of the eight listed workers to its matching service class name, then fetches the
   * stored row with that name, stops it and deletes it. Workers not listed, such as custom ones,
   * are left alone.
   */
  internal fun cancelPluginServiceIfExists(context: Context, worker: Class<out CyrizoContextPluginsWorker>?) {
    contextDatabase = ContextDatabase.getDatabase(context)
    var servicePath = ""
    var isValidWorker = false
    when (worker) {
      BatteryContextPluginWorker::class.java -> {
        servicePath = BatteryContextPluginService::class.java.name
        isValidWorker = true
      }
      LocationContextPluginWorker::class.java -> {
        servicePath = LocationContextPluginService::class.java.name
        isValidWorker = true
      }
      NetworkContextPluginWorker::class.java -> {
        servicePath = NetworkContextPluginService::class.java.name
        isValidWorker = true
      }
      LanguageContextPluginWorker::class.java -> {
        servicePath = LanguageContextPluginService::class.java.name
        isValidWorker = true
      }
      CarrierContextPluginWorker::class.java -> {
        servicePath = CarrierContextPluginService::class.java.name
        isValidWorker = true
      }
      FitnessContextPluginWorker::class.java -> {
        servicePath = FitnessContextPluginService::class.java.name
        isValidWorker = true
      }
      WeatherContextPluginWorker::class.java -> {
        servicePath = WeatherContextPluginService::class.java.name
        isValidWorker = true
      }
      ActivityContextPluginWorker::class.java -> {
        servicePath = ActivityContextPluginService::class.java.name
        isValidWorker = true
      }
    }
    if (isValidWorker) {
      val servicePlugin = contextDatabase?.cyrizoContextPluginDAO()?.getSingle(servicePath)
      if (servicePlugin != null) {
        // The stored row holds a service class, so its onStop goes through cancelService before
        // the row is deleted.
        servicePlugin.onStop(context)
        contextDatabase?.cyrizoContextPluginDAO()?.delete(servicePlugin)
      }
    }
  }

  /**
   * Mirror of cancelPluginServiceIfExists for the seven listed services. It stops and deletes the
   * matching worker row, whose onStop cancels its unique periodic work.
   */
  internal fun cancelPluginWorkerIfExists(context: Context, service: Class<out CyrizoContextPluginService>?) {
    contextDatabase = ContextDatabase.getDatabase(context)
    var workerPath = ""
    var isValidService = false
    when (service) {
      BatteryContextPluginService::class.java -> {
        workerPath = BatteryContextPluginWorker::class.java.name
        isValidService = true
      }
      LocationContextPluginService::class.java -> {
        workerPath = LocationContextPluginWorker::class.java.name
        isValidService = true
      }
      NetworkContextPluginService::class.java -> {
        workerPath = NetworkContextPluginWorker::class.java.name
        isValidService = true
      }
      LanguageContextPluginService::class.java -> {
        workerPath = LanguageContextPluginWorker::class.java.name
        isValidService = true
      }
      CarrierContextPluginService::class.java -> {
        workerPath = CarrierContextPluginWorker::class.java.name
        isValidService = true
      }
      FitnessContextPluginService::class.java -> {
        workerPath = FitnessContextPluginWorker::class.java.name
        isValidService = true
      }
      WeatherContextPluginService::class.java -> {
        workerPath = WeatherContextPluginWorker::class.java.name
        isValidService = true
      }
    }
    if (isValidService) {
      val workerPlugin = contextDatabase?.cyrizoContextPluginDAO()?.getSingle(workerPath)
      if (workerPlugin != null) {
        workerPlugin.onStop(context)
        contextDatabase?.cyrizoContextPluginDAO()?.delete(workerPlugin)
      }
    }
  }

  private fun cancelWorkByName(workerName: String) {
    WorkManager.getInstance().cancelUniqueWork(workerName)
    isRunning = false
  }

  /**
   * When extras is set, the refresh time is written into that same Bundle rather than a copy.
   */
  private fun setBundle(): Bundle {
    var bundle = extrasOrEmpty
    // Bundle does not override equals, so this is an identity check against the shared empty
    // instance.
    if (extrasOrEmpty == Bundle.EMPTY)
      bundle = Bundle()
    bundle.putLong(EXTRA_MINIMUM_REFRESH_TIME, refreshTime)
    return bundle
  }

  /**
   * Combines every field, including isRunning and the Room-ignored notification and extras, using
   * the usual multiply-by-31 scheme.
   */
  override fun hashCode(): Int {
    var result = refreshTimeFlex.hashCode()
    result = 31 * result + refreshTime.hashCode()
    result = 31 * result + isRunning.hashCode()
    result = 31 * result + (foregroundServiceNotification?.hashCode() ?: 0)
    result = 31 * result + (extras?.hashCode() ?: 0)
    result = 31 * result + contextPluginRetriever.hashCode()
    return result
  }
}
