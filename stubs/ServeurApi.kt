// Stand-in for the app's API server (data/Api, data/Synchro, AppEtat, data/MiseAJour), which can't
// be had here: a small HTTP server on 127.0.0.1 that keeps families, users, tokens and synced rows
// in memory, serves the activity catalogue of activites.json, and publishes apk/version.json and
// the APK file it is given. Every answer is computed from what it holds.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ServeurApi(
    private val catalogue: File = File("stubs/activites.json"),
    /** L'APK publiée, avec son numéro et son nom de version ; null : aucune. */
    var apk: File? = null,
    var versionCode: Int = 0,
    var versionNom: String = "",
) {
    class Utilisateur(val id: Int, val prenom: String, val nom: String, val email: String, val motDePasse: String, val famille: Famille) {
        var notifications = true
        var rappelMinutes = 15
        fun json() = JSONObject().put("id", id).put("first_name", prenom).put("last_name", nom).put("email", email)
            .put("notifications_enabled", notifications).put("reminder_minutes", rappelMinutes)
    }

    class Famille(val id: Int, val nom: String, val code: String) {
        val membres = mutableListOf<Utilisateur>()
        /** table → uuid → (ligne, instant où le serveur l'a reçue) */
        val lignes = TABLES.associateWith { linkedMapOf<String, Pair<JSONObject, Instant>>() }
        fun json() = JSONObject().put("id", id).put("name", nom).put("invite_code", code)
            .put("weekly_events_target", 4).put("weekly_minutes_target", 180)
    }

    val utilisateurs = mutableListOf<Utilisateur>()
    val familles = mutableListOf<Famille>()
    val jetons = mutableMapOf<String, Utilisateur>()
    private var horloge = Instant.EPOCH
    private val serveur = HttpServer.create()

    val adresse get() = "http://127.0.0.1:${serveur.address.port}"

    fun demarrer(port: Int = 0): ServeurApi {
        serveur.bind(InetSocketAddress("127.0.0.1", port), 0)
        serveur.createContext("/") { echange -> synchronized(this) { repondre(echange) } }
        serveur.start()
        return this
    }

    fun arreter() = serveur.stop(0)

    /** Un instant strictement croissant : ce qui arrive après un server_time est toujours plus récent. */
    private fun tic(): Instant {
        horloge = maxOf(Instant.now(), horloge.plusMillis(1))
        return horloge
    }

    private class Reponse(val code: Int, val corps: JSONObject)

    private fun erreur(code: Int, message: String, champ: String? = null) = Reponse(code, JSONObject().put("message", message).apply {
        if (champ != null) put("errors", JSONObject().put(champ, JSONArray().put(message)))
    })

    private fun repondre(echange: HttpExchange) {
        val chemin = echange.requestURI.path
        if (chemin.startsWith("/apk/")) return fichier(echange, chemin.removePrefix("/apk/"))
        val texte = echange.requestBody.bufferedReader().readText()
        val corps = if (texte.isBlank()) JSONObject() else JSONObject(texte)
        val jeton = echange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val moi = jeton?.let { jetons[it] }
        val reponse = when ("${echange.requestMethod} $chemin") {
            "POST /api/register" -> inscrire(corps, null)
            "POST /api/family/join" -> inscrire(corps, corps.optString("invite_code"))
            "POST /api/login" -> utilisateurs.firstOrNull { it.email == corps.optString("email") && it.motDePasse == corps.optString("password") }
                ?.let { session(it) } ?: erreur(422, "Adresse e-mail ou mot de passe incorrect.")
            "POST /api/logout" -> moi?.let { jetons.remove(jeton); Reponse(200, JSONObject()) }
            "PUT /api/me" -> moi?.let {
                it.notifications = corps.optBoolean("notifications_enabled", it.notifications)
                it.rappelMinutes = corps.optInt("reminder_minutes", it.rappelMinutes)
                Reponse(200, JSONObject().put("user", it.json()))
            }
            "POST /api/sync" -> moi?.let { pousser(it.famille, corps) }
            "GET /api/sync" -> moi?.let { tirer(it.famille, echange.requestURI.query) }
            else -> erreur(404, "Introuvable.")
        } ?: erreur(401, "Unauthenticated.")
        envoyer(echange, reponse.code, reponse.corps.toString().toByteArray(), "application/json")
    }

    private fun inscrire(c: JSONObject, code: String?): Reponse {
        val email = c.optString("email").trim()
        val famille = if (code == null) null else familles.firstOrNull { it.code == code }
            ?: return erreur(422, "Aucune famille ne porte ce code.", "invite_code")
        when {
            c.optString("first_name").isBlank() -> return erreur(422, "Le prénom est obligatoire.", "first_name")
            !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email) -> return erreur(422, "Adresse e-mail invalide.", "email")
            utilisateurs.any { it.email == email } -> return erreur(422, "Cette adresse e-mail est déjà utilisée.", "email")
            c.optString("password").length < 8 -> return erreur(422, "Le mot de passe doit faire au moins 8 caractères.", "password")
            code == null && c.optString("family_name").isBlank() -> return erreur(422, "Le nom de la famille est obligatoire.", "family_name")
        }
        val sienne = famille ?: Famille(familles.size + 1, c.optString("family_name").trim(), codeInvitation(c.optString("family_name")))
            .also { familles += it }
        val u = Utilisateur(utilisateurs.size + 1, c.optString("first_name").trim(), c.optString("last_name").trim(), email, c.optString("password"), sienne)
        utilisateurs += u
        sienne.membres += u
        return session(u)
    }

    /** Le nom de famille en capitales sans accents, puis cinq signes : MARTIN-74KD8. */
    private fun codeInvitation(nom: String): String {
        val base = java.text.Normalizer.normalize(nom, java.text.Normalizer.Form.NFD)
            .uppercase().filter { it in 'A'..'Z' }.take(12).ifEmpty { "FAMILLE" }
        val signes = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = "$base-" + (1..5).map { signes.random() }.joinToString("") while (familles.any { it.code == code })
        return code
    }

    private fun session(u: Utilisateur): Reponse {
        val jeton = UUID.randomUUID().toString()
        jetons[jeton] = u
        return Reponse(200, JSONObject().put("token", jeton).put("user", u.json()).put("family", u.famille.json()))
    }

    private fun pousser(f: Famille, c: JSONObject): Reponse {
        var recues = 0
        for (table in TABLES) {
            val liste = c.optJSONArray(table) ?: continue
            for (i in 0 until liste.length()) {
                val ligne = liste.getJSONObject(i)
                f.lignes.getValue(table)[ligne.getString("uuid")] = ligne to tic()
                recues++
            }
        }
        return Reponse(200, JSONObject().put("received", recues))
    }

    private fun tirer(f: Famille, requete: String?): Reponse {
        val depuis = requete?.split("&")?.firstOrNull { it.startsWith("since=") }
            ?.let { Instant.parse(java.net.URLDecoder.decode(it.removePrefix("since="), "UTF-8")) }
        val r = JSONObject().put("family", f.json())
        r.put("members", JSONArray(f.membres.map {
            JSONObject().put("id", it.id).put("first_name", it.prenom).put("email", it.email)
                .put("role", if (it == f.membres.first()) "admin" else "member")
        }))
        for (table in TABLES) {
            r.put(table, JSONArray(f.lignes.getValue(table).values.filter { depuis == null || it.second > depuis }.map { it.first }))
        }
        r.put("activities", JSONArray(catalogue.readText()))
        r.put("server_time", tic().toString())
        return Reponse(200, r)
    }

    private fun fichier(echange: HttpExchange, nom: String) {
        val apk = apk
        when {
            apk == null -> envoyer(echange, 404, "{}".toByteArray(), "application/json")
            nom == "version.json" -> envoyer(echange, 200, JSONObject().put("version_code", versionCode)
                .put("version_name", versionNom).put("url", "$adresse/apk/${apk.name}").toString().toByteArray(), "application/json")
            nom == apk.name -> envoyer(echange, 200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> envoyer(echange, 404, "{}".toByteArray(), "application/json")
        }
    }

    private fun envoyer(echange: HttpExchange, code: Int, octets: ByteArray, type: String) {
        echange.responseHeaders.set("Content-Type", type)
        echange.sendResponseHeaders(code, octets.size.toLong())
        echange.responseBody.use { it.write(octets) }
    }

    companion object {
        val TABLES = listOf("children", "goals", "events", "goal_logs")

        /** Seul : `ServeurApi [port] [apk version_code version_name]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val s = ServeurApi(apk = args.getOrNull(1)?.let(::File), versionCode = args.getOrNull(2)?.toInt() ?: 0,
                versionNom = args.getOrNull(3) ?: "")
            s.demarrer(args.getOrNull(0)?.toInt() ?: 8080)
            println("Serveur d'API de remplacement : ${s.adresse}")
        }
    }
}
