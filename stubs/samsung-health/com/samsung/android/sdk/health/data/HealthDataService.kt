/*
 * Stand-in for the Samsung Health Data SDK, which no registry serves: only the members that
 * SamsungStepReader calls. The store keeps minute step records that a run fills through
 * HealthDataStore.steps, grants the requested permissions as the Samsung Health app does when the
 * user agrees, and sums the records into the requested minute buckets.
 */
package com.samsung.android.sdk.health.data

import android.app.Activity
import android.content.Context
import com.samsung.android.sdk.health.data.permission.Permission
import com.samsung.android.sdk.health.data.request.AggregateRequest
import java.time.Instant
import java.time.ZoneId

object HealthDataService {
    fun getStore(context: Context): HealthDataStore = HealthDataStore
}

object HealthDataStore {
    /** Step counts by the instant at which they were counted. */
    val steps = sortedMapOf<Instant, Long>()
    val granted = mutableSetOf<Permission>()

    fun getGrantedPermissions(permissions: Set<Permission>): Set<Permission> = permissions.intersect(granted)

    fun requestPermissions(permissions: Set<Permission>, activity: Activity): Set<Permission> {
        granted += permissions
        return getGrantedPermissions(permissions)
    }

    fun aggregateData(request: AggregateRequest): DataResponse {
        val zone = ZoneId.systemDefault()
        val filter = request.filter
        val size = request.group.unit.minutes * request.group.multiplier
        val buckets = mutableListOf<AggregatedData>()
        var start = filter.start
        while (start < filter.end) {
            val end = start.plusMinutes(size).let { if (it > filter.end) filter.end else it }
            val from = start.atZone(zone).toInstant()
            val to = end.atZone(zone).toInstant()
            val sum = steps.subMap(from, to).values.sum()
            if (sum > 0) buckets += AggregatedData(from, to, sum)
            start = end
        }
        if (request.ordering.descending) buckets.reverse()
        val offset = request.pageToken?.toInt() ?: 0
        val page = buckets.drop(offset).take(request.pageSize)
        val next = (offset + page.size).takeIf { it < buckets.size }?.toString()
        return DataResponse(page, next)
    }
}

class AggregatedData(val startTime: Instant, val endTime: Instant, val value: Long?)

class DataResponse(val dataList: List<AggregatedData>, val pageToken: String?)
