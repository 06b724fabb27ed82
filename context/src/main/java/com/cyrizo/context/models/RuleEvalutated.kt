package com.cyrizo.context.models

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.cyrizo.commons.library.api.FlyAway
import com.cyrizo.commons.library.api.results.callbacks.BasicResultCallback
import com.cyrizo.commons.library.api.results.callbacks.PagedResultCallback
import com.cyrizo.commons.library.exceptions.CyrizoException
import com.cyrizo.commons.library.http.RequestStatus
import com.cyrizo.commons.library.models.internal.Result
import com.cyrizo.context.deserializations.DeserializeEvaluatedRules
import com.cyrizo.context.models.results.RulesEvaluatedResult
import com.cyrizo.context.utils.RulesQueryParameters
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The result of a rule evaluation
 *
 * @property [id] rule ID
 * @property [name] rule name
 * @property [evaluatedTime] rule evaluation time
 * @property [isLastResult] is rule last result
 * @property [dataAsString] rule data
 */
@Entity(tableName = "ruleEvaluations")
class RuleEvalutated @Ignore constructor(
    id: String,
    evaluatedTime: Long = 0,
    isLastResult: Boolean,
    name: String,
    dataAsString: String? = null
) : Parcelable {

    /**
     * The id alone identifies a row, and equals compares only this field.
     */
    @PrimaryKey
    @ColumnInfo(name = "ruleEvaluationID")
    var id: String = id
    @ColumnInfo(name = "name")
    open var name: String? = name
    @ColumnInfo(name = "isLastResult")
    open var isLastResult: Boolean = isLastResult
    /**
     * dataAsString and evaluatedTime are parcelled but not stored in the table.
     */
    @Ignore
    val dataAsString: String? = dataAsString
    @Ignore
    open val evaluatedTime: Long = evaluatedTime

    /**
     * Two evaluations of the same rule with different results or times compare equal because only
     * id is checked.
     */
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other != null && other is RuleEvalutated -> id.equals(other.id)
            else -> false
        }
    }

    override fun hashCode(): Int = id.hashCode()

    override fun describeContents(): Int {
        return 0
    }

    override fun toString(): String {
        return "[ $id, $name : $isLastResult ]"
    }

    /**
     * Write order must match the Parcel constructor: id, evaluatedTime, isLastResult as 1 or 0,
     * name, dataAsString.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeLong(evaluatedTime)
        out.writeInt(if (isLastResult) 1 else 0)
        out.writeString(name)
        out.writeString(dataAsString)
    }

    /**
     * Reads fields in writeToParcel order, and a null id or name becomes an empty string.
     */
    @Ignore
    constructor(parcel: Parcel) : this(
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readInt() == 1,
        parcel.readString() ?: "",
        parcel.readString()
    )

    constructor() : this("", "", false)
    /**
     * Evaluation time is 0 and data is null.
     */
    constructor(id: String, name: String, lastResult: Boolean) : this(id, 0, lastResult, name, null)

    companion object {
        const val API_EVALUATE_ALL = "/context/rules/evaluateRulesForMe"
        const val API_EVALUATIONS = "/context/rules/evaluations"

        @JvmField
        val CREATOR = object: Parcelable.Creator<RuleEvalutated> {
            override fun createFromParcel(parcel: Parcel): RuleEvalutated {
                return RuleEvalutated(parcel)
            }

            override fun newArray(size: Int): Array<RuleEvalutated?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Get the result of a rule's evaluation
         *
         * @param mContext application [Context]
         * @param params [RulesQueryParameters] query parameters
         * @param callback [PagedResultCallback] listens to the paged result of [RuleEvalutated] objects
         *
         * @return [RulesEvaluatedResult]
         */
        @JvmStatic
        fun get(
            mContext: Context,
            params: RulesQueryParameters,
            callback: PagedResultCallback<RuleEvalutated>,
        ): RulesEvaluatedResult {
            // The main-looper handler and the executor are handed to the result along with the
            // callback.
            val handler = Handler(Looper.getMainLooper())
            val executor = Executors.newSingleThreadExecutor()
            val result = RulesEvaluatedResult(
                mContext,
                params,
                callback,
                executor,
                handler
            )
            // Start async request
            executor.execute {
                // A CyrizoException is stored in the result instead of propagating out of the
                // executor task.
                try {
                    result.result = FlyAway.get(
                        mContext,
                        API_EVALUATIONS,
                        params,
                        DeserializeEvaluatedRules(),
                        "RuleEvaluated.get"
                    )
                } catch (e: CyrizoException) {
                    result.result =
                        Result(e, "RuleEvaluated.get() failed")
                }
            }
            // Returned before the request finishes, because result.result is assigned later on the
            // executor thread.
            return result
        }

        /**
         * Evaluate All Rules
         *
         * @param context [Context] instance
         * @param callback object listens to the result of the [BasicResultCallback]
         * @param allDevices indicates that the evaluation will occur on all devices. This includes the server and all synced devices
         */
        fun evaluateAll(context: Context, callback: BasicResultCallback, allDevices: Boolean = true) {
            // The request runs on the Default dispatcher, and the callback is then invoked on
            // Main.
            CoroutineScope(Dispatchers.Default).launch {
                val response = evaluateAll(context, allDevices)
                CoroutineScope(Dispatchers.Main).launch {
                    // Any status other than COMPLETED goes to onException with the response's
                    // exception.
                    if (response.status == RequestStatus.COMPLETED) {
                        callback.onSuccess()
                    } else {
                        callback.onException(response.exception)
                    }
                }
            }

        }

        /**
         * Evaluate All Rules
         *
         * @param context [Context] instance
         * @param allDevices indicates that the evaluation will occur on all devices. This includes the server and all synced devices
         */
        suspend fun evaluateAll(context: Context, allDevices: Boolean = true): Result<Boolean> {
            return try {
                // Builds the JSON body, so allDevices = true gives {"allDevices":true}.
                val params = "{\"allDevices\":$allDevices}"

                val response = FlyAway.post<Boolean>(
                    context,
                    API_EVALUATE_ALL,
                    params,
                    null,
                    "RuleEvaluated.evaluateAll()",
                    null
                )
                // response is true only for COMPLETED and false for every other status.
                response.response = response.status == RequestStatus.COMPLETED
                response
            } catch (e: CyrizoException) {
                // A thrown CyrizoException becomes a Result whose response is false, so this
                // function does not rethrow it.
                Result<Boolean>(e, "Failed to evaluate rules.").apply {
                    response = false
                }
            }
        }
    }
}
