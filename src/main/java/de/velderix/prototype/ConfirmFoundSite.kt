/*
 * Posts the given body to sites through mutate, then shows a build hint.
 */
package de.velderix.prototype

internal suspend fun MainActivity.confirmFoundSite(body: org.json.JSONObject) {
    mutate("sites", body)
    gameFeedback("Standort gegründet. Baue nun Solar, Mine und Stahlwerk.")
}
