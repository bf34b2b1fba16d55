/*
 * Stand-in for the Samsung Health Data SDK's request types (see HealthDataService.kt): the steps
 * type, its TOTAL aggregate and the builder with local-time filter, grouping, order and paging.
 */
package com.samsung.android.sdk.health.data.request

import java.time.LocalDateTime

/**
 * Request types for a steps aggregate: the Builder defaults to ascending order, page size 1000 and
 * no page token; build() throws without filter and group, and LocalTimeFilter.of drops both
 * inclusive flags.
 */
open class DataType(val name: String) {
    class StepsType : DataType("steps") {
        companion object {
            val TOTAL = Aggregate()
        }
    }

    class Aggregate {
        val requestBuilder get() = AggregateRequest.Builder()
    }
}

object DataTypes {
    val STEPS = DataType.StepsType()
}

/** start is inclusive and end exclusive, as SamsungStepReader asks. */
class LocalTimeFilter(val start: LocalDateTime, val end: LocalDateTime) {
    companion object {
        fun of(start: LocalDateTime, end: LocalDateTime, startInclusive: Boolean, endInclusive: Boolean) =
            LocalTimeFilter(start, end)
    }
}

enum class LocalTimeGroupUnit(val minutes: Long) { MINUTELY(1), HOURLY(60) }

class LocalTimeGroup(val unit: LocalTimeGroupUnit, val multiplier: Int) {
    companion object {
        fun of(unit: LocalTimeGroupUnit, multiplier: Int) = LocalTimeGroup(unit, multiplier)
    }
}

enum class Ordering(val descending: Boolean) { ASC(false), DESC(true) }

class AggregateRequest(
    val filter: LocalTimeFilter,
    val group: LocalTimeGroup,
    val ordering: Ordering,
    val pageSize: Int,
    val pageToken: String?,
) {
    class Builder {
        private var filter: LocalTimeFilter? = null
        private var group: LocalTimeGroup? = null
        private var ordering = Ordering.ASC
        private var pageSize = 1000
        private var pageToken: String? = null

        fun setLocalTimeFilterWithGroup(filter: LocalTimeFilter, group: LocalTimeGroup) = apply { this.filter = filter; this.group = group }
        fun setOrdering(ordering: Ordering) = apply { this.ordering = ordering }
        fun setPageSize(size: Int) = apply { pageSize = size }
        fun setPageToken(token: String?) = apply { pageToken = token }
        fun build() = AggregateRequest(filter!!, group!!, ordering, pageSize, pageToken)
    }
}
