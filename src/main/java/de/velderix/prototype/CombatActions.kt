/*
 * Sends the troop orders chosen in the defense, combat and PvP panels through mutate, which renders
 * the server's reply: a garrison for an own field, an attack on a blocked field, and reinforcements
 * for a running PvP defense, which then reopens the PvP HQ.
 */
package de.velderix.prototype

import org.json.JSONObject

internal suspend fun sendDefense(activity: MainActivity, site: SiteState, slot: Int, count: Int) {
    activity.mutate("sites/${site.id}/defense", JSONObject().put("slot", slot).put("garrison", count))
    activity.status.text = "Besatzung für ${FieldLabels.id(slot)}: $count Drohnen."
}

internal suspend fun sendCombat(activity: MainActivity, site: SiteState, slot: Int, troops: Int) {
    activity.mutate("sites/${site.id}/combat", JSONObject().put("slot", slot).put("troops", troops))
    activity.status.text = "Einsatz gestartet · ${FieldLabels.id(slot)}."
}

internal suspend fun MainActivity.reinforceRemotely(mission: JSONObject, troops: Int) {
    mutate("pvp_reinforce", JSONObject().put("mission_id", mission.optInt("id")).put("troops", troops))
    openPvpHq()
}
