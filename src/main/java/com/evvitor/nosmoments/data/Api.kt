/*
 * Wraps HTTP calls to the server set in Prefs as suspend functions that return a Reponse. The four
 * public verbs all go through appel, which builds "base/api/chemin", adds a bearer token when one
 * is stored, writes any JSON body and reads the response. A 2xx code gives Reponse.Ok with the
 * parsed body, a non-2xx code goes through messageDErreur, and any exception becomes a generic
 * Erreur. The server and token are read from Prefs on each call.
 */
package com.evvitor.nosmoments.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client minimal de l'API. Chaque appel tourne sur un thread
 * d'entrée-sortie via une coroutine : jamais sur le thread principal.
 *
 * Toute panne réseau est transformée en message lisible plutôt qu'en plantage.
 */
class Api(private val prefs: Prefs) {

    /**
     * Trimming the trailing slash avoids a double slash before "/api/"; as a getter, it picks up a
     * changed server on the next call.
     */
    private val base get() = prefs.serveur.trimEnd('/')

    suspend fun get(chemin: String, params: Map<String, String> = emptyMap()): Reponse =
        appel("GET", chemin + queryString(params), null)

    suspend fun post(chemin: String, corps: JSONObject): Reponse = appel("POST", chemin, corps)

    suspend fun put(chemin: String, corps: JSONObject): Reponse = appel("PUT", chemin, corps)

    suspend fun delete(chemin: String): Reponse = appel("DELETE", chemin, null)

    private fun queryString(params: Map<String, String>): String =
        if (params.isEmpty()) "" else
            "?" + params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }

    private suspend fun appel(methode: String, chemin: String, corps: JSONObject?): Reponse =
        withContext(Dispatchers.IO) {
            var connexion: HttpURLConnection? = null
            try {
                connexion = (URL("$base/api/$chemin").openConnection() as HttpURLConnection).apply {
                    requestMethod = methode
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    prefs.jeton?.let { setRequestProperty("Authorization", "Bearer $it") }
                    doInput = true
                }
                if (corps != null) {
                    // doOutput must be set before outputStream is opened; GET and DELETE send no
                    // body.
                    connexion.doOutput = true
                    connexion.outputStream.use { it.write(corps.toString().toByteArray(Charsets.UTF_8)) }
                }

                val code = connexion.responseCode
                // The chosen stream can be null, in which case texte falls back to "".
                val texte = (if (code in 200..299) connexion.inputStream else connexion.errorStream)
                    ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""

                if (code in 200..299) {
                    // A body that is not a JSON object makes JSONObject throw, which ends in the
                    // catch below.
                    Reponse.Ok(if (texte.isBlank()) JSONObject() else JSONObject(texte))
                } else {
                    Reponse.Erreur(messageDErreur(texte, code), code)
                }
            } catch (e: Exception) {
                // Réseau coupé, serveur éteint, certificat invalide…
                Reponse.Erreur("Serveur injoignable. Vos données restent sur le téléphone.")
            } finally {
                // Runs on success and failure alike, so the connection is released either way.
                connexion?.disconnect()
            }
        }

    /** Extrait un message lisible des réponses d'erreur de l'API (validation, 401…). */
    private fun messageDErreur(texte: String, code: Int): String {
        // 401 is answered before parsing, whatever the body holds.
        if (code == 401) return "Session expirée, reconnectez-vous."
        // A body that is not JSON, such as an HTML page, ends in the catch and gives "Erreur
        // <code>."
        return try {
            val json = JSONObject(texte)
            when {
                json.has("errors") -> {
                    val errors = json.getJSONObject("errors")
                    // The first key's first message is shown; if errors has no keys, the top-level
                    // message or "Requête refusée." is used.
                    val premier = errors.keys().asSequence().firstOrNull()
                    premier?.let { errors.getJSONArray(it).optString(0) } ?: json.optString("message", "Requête refusée.")
                }
                json.has("message") -> json.getString("message")
                else -> "Erreur $code."
            }
        } catch (e: Exception) {
            "Erreur $code."
        }
    }
}
