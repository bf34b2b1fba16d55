/*
 * Loads OsmTerrain by passing this activity to OsmTerrain.load.
 */
package de.velderix.prototype

private fun MainActivity.loadOsmTerrain(): OsmTerrain = OsmTerrain.load(this)
