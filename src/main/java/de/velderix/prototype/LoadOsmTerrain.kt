/*
 * Loads OsmTerrain by passing this activity to OsmTerrain.load.
 */
package de.velderix.prototype

internal fun MainActivity.loadOsmTerrain(): OsmTerrain = OsmTerrain.load(this)
