/*
 * Sorts buildings ascending by priority, so the lower value comes first.
 */
package de.velderix.prototype

private class BuildingPriorityComparator : Comparator<BuildingState> {
    override fun compare(a: BuildingState, b: BuildingState): Int = compareValues(a.priority, b.priority)
}
