/*
 * Stand-in for the Health Connect platform service: the system's "healthconnect" binder service
 * that android.health.connect.HealthConnectManager (and so the real connect-client) talks to, which
 * this machine lacks. It keeps the step records that it is given and answers aggregateRecords for
 * the steps total with the sum of those records in the asked range (a record that only partly
 * falls in the range counts in proportion to its overlap, as the platform does). Grants are not
 * kept here: the client reads them from the app's package permissions, as on Android. Other
 * service calls are not served.
 */
package healthconnect

import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.datatypes.StepsRecord
import android.os.Binder
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList

class HealthConnectPlatformService {
  /** One steps record: [count] steps taken between [start] and [end]. */
  class Steps(val count: Long, val start: Instant, val end: Instant)

  val records = CopyOnWriteArrayList<Steps>()

  /** The service's binder interface, for publishing under "healthconnect". */
  val service: IHealthConnectService = Proxy.newProxyInstance(
    IHealthConnectService::class.java.classLoader, arrayOf(IHealthConnectService::class.java)
  ) { proxy, method, args ->
    when (method.name) {
      "aggregateRecords" -> aggregate(args[1] as AggregateDataRequestParcel, args[2] as IAggregateRecordsResponseCallback)
      "asBinder" -> binder
      "hashCode" -> System.identityHashCode(proxy)
      "equals" -> proxy === args[0]
      "toString" -> "HealthConnectPlatformService"
      else -> throw UnsupportedOperationException("Health Connect stand-in does not serve ${method.name}")
    }
  } as IHealthConnectService

  private val binder = Binder()

  private fun aggregate(request: AggregateDataRequestParcel, callback: IAggregateRecordsResponseCallback) {
    val stepsTotal = StepsRecord.STEPS_COUNT_TOTAL.aggregationTypeIdentifier
    val results = HashMap<Int, AggregateResult<*>>()
    for (id in request.aggregateIds) {
      if (id != stepsTotal) throw UnsupportedOperationException("Health Connect stand-in aggregates only the steps total")
      results[id] = AggregateResult(sum(request.startTime, request.endTime)).setDataOrigins(emptyList())
    }
    callback.onResult(AggregateDataResponseParcel(listOf(AggregateRecordsResponse<Any>(results))))
  }

  /** The steps in [startMs, endMs), each record weighted by the share of its time in the range. */
  private fun sum(startMs: Long, endMs: Long): Long = records.sumOf { record ->
    val from = maxOf(record.start.toEpochMilli(), startMs)
    val to = minOf(record.end.toEpochMilli(), endMs)
    val length = record.end.toEpochMilli() - record.start.toEpochMilli()
    if (to <= from) 0L else record.count * (to - from) / length
  }
}
