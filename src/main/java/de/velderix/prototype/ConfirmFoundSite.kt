/*
 * Posts the given body to sites through mutate, then shows a build hint.
 */
package de.velderix.prototype

private suspend fun MainActivity.confirmFoundSite(body: org.json.JSONObject) {
    mutate("sites", body)
    gameFeedback("Standort gegründet. Baue nun Solar, Mine und Stahlwerk.")
}
