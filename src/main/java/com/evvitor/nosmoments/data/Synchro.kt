/*
 * Synchronises the local database with the server's sync endpoint. synchroniser first posts every
 * dirty child, goal, event and goal-log row in one request, and only if that succeeds does it
 * request changes since the stored server_time and write them locally. Pulled data never
 * overwrites a row that is still dirty, while server deletions remove local rows and clear their
 * flag. The cursor in Prefs moves only after a pull has been applied, so a failed run fetches the
 * same window again. Helpers convert between epoch milliseconds, ISO instants and the device's
 * time zone.
 */
package com.evvitor.nosmoments.data

import org.json.JSONArray
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

// Petits helpers sur le JSON brut que renvoie le serveur.

private fun texteOuNul(o: JSONObject, cle: String): String? = with(o) {
    // isNull is true both for a missing key and for a JSON null, so either case returns null. The
    // next line also treats an empty value or the literal text null as absent.
    if (isNull(cle)) return null
    return optString(cle).takeIf { it.isNotEmpty() && it != "null" }
}

/**
 * A record counts as deleted whenever deleted_at carries any non-empty value other than the text
 * null.
 */
private fun estSupprime(o: JSONObject): Boolean = texteOuNul(o, "deleted_at") != null

/**
 * Moteur de synchronisation avec l'API.
 *
 * Protocole « pousser puis tirer » :
 *  1. on POUSSE les enregistrements dont le drapeau est sale (modifiés localement) ;
 *  2. on TIRE les changements côté serveur depuis la dernière synchro ;
 *  3. on mémorise le « server_time » renvoyé par le serveur, pour ne tirer ensuite
 *     que les différences.
 *
 * Les suppressions locales sont envoyées avec leur date de suppression (deleted_at).
 */
class Synchro(
    private val base: Base,
    private val api: Api,
    private val prefs: Prefs,
) {
    /** Résultat d'une tentative de synchro. */
    data class Resultat(val ok: Boolean, val message: String? = null)

    /** Pousse les modifications locales, puis tire les changements du serveur. */
    suspend fun synchroniser(): Resultat {
        /**
         * A failed push ends the run before any pull, so the sync cursor stays where it was.
         */
        pousser().also { if (!it.ok) return it }
        return tirer()
    }

    // ===================================================================
    //  PUSH : envoi des enregistrements modifiés
    // ===================================================================
    private suspend fun pousser(): Resultat {
        // Each table is read once at the start. The same lists are passed to marquerEnvoyees
        // later, so only rows that were actually sent can be cleared.
        val enfantsSales = base.sales("enfants")
        val defisSales = base.sales("defis")
        val momentsSales = base.sales("moments")
        val pointagesSales = base.sales("pointages")

        // With nothing dirty, no request is made and the push reports success.
        if (enfantsSales.isEmpty() && defisSales.isEmpty() && momentsSales.isEmpty() && pointagesSales.isEmpty()) {
            return Resultat(true) // rien à envoyer
        }

        // Once there is anything to send, the body carries all four arrays, including empty ones.
        val corps = JSONObject()

        corps.put("children", JSONArray().apply {
            enfantsSales.forEach { r ->
                put(JSONObject().apply {
                    // Values come from the raw row maps by column name. JSONObject.put with a null
                    // value removes the key, so null columns are simply left out of the record.
                    put("uuid", r["uuid"]); put("first_name", r["prenom"])
                    put("birthdate", r["naissance"]); put("avatar", r["avatar"])
                    put("color", r["couleur"]); put("sort", r["ordre"])
                    put("updated_at", r["maj"]); put("deleted_at", r["supprime"])
                })
            }
        })

        corps.put("goals", JSONArray().apply {
            defisSales.forEach { r ->
                put(JSONObject().apply {
                    put("uuid", r["uuid"]); put("title", r["titre"]); put("emoji", r["emoji"])
                    put("period", r["periode"]); put("target", r["cible"])
                    put("child_uuid", r["enfant_uuid"])
                    // The active flag is stored as 0 or 1. A missing or non-Long value counts as
                    // active: 0L gives false, and null gives true.
                    put("active", (r["actif"] as? Long ?: 1L) == 1L)
                    put("sort", r["ordre"]); put("updated_at", r["maj"]); put("deleted_at", r["supprime"])
                })
            }
        })

        corps.put("events", JSONArray().apply {
            momentsSales.forEach { r ->
                put(JSONObject().apply {
                    put("uuid", r["uuid"]); put("title", r["titre"]); put("description", r["description"])
                    put("activity_id", r["activite_id"])
                    // Epoch-millisecond timestamps are sent as ISO-8601 UTC instants. For example,
                    // 0 becomes 1970-01-01T00:00:00Z.
                    put("start_datetime", isoDepuisMillis(r["debut"] as? Long))
                    put("planned_duration", r["duree_prevue"]); put("actual_duration", r["duree_reelle"])
                    put("location", r["lieu"]); put("status", r["statut"])
                    put("started_at", isoDepuisMillis(r["demarre_a"] as? Long))
                    put("ended_at", isoDepuisMillis(r["termine_a"] as? Long))
                    put("rating", r["ressenti"])
                    // Child uuids are stored as one comma-separated string. For example, "a,,b"
                    // becomes ["a","b"], and a null column gives an empty array.
                    val enfants = (r["enfants"] as? String)?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
                    put("children", JSONArray(enfants))
                    put("updated_at", r["maj"]); put("deleted_at", r["supprime"])
                })
            }
        })

        corps.put("goal_logs", JSONArray().apply {
            pointagesSales.forEach { r ->
                put(JSONObject().apply {
                    put("uuid", r["uuid"]); put("goal_uuid", r["defi_uuid"]); put("done_on", r["fait_le"])
                    put("note", r["note"]); put("updated_at", r["maj"]); put("deleted_at", r["supprime"])
                })
            }
        })

        // All four tables go to the server in a single POST to sync.
        val reponse = api.post("sync", corps)
        // On error nothing is marked clean, so every dirty row is resent next time.
        if (reponse is Reponse.Erreur) return Resultat(false, reponse.message)

        // Push réussi : on efface les drapeaux « sale » sur ce qui a été envoyé, sauf sur les
        // lignes réécrites pendant l'envoi (leur `maj` a changé), qui partiront à la prochaine synchro.
        base.marquerEnvoyees("enfants", enfantsSales)
        base.marquerEnvoyees("defis", defisSales)
        base.marquerEnvoyees("moments", momentsSales)
        base.marquerEnvoyees("pointages", pointagesSales)
        return Resultat(true)
    }

    // ===================================================================
    //  PULL : récupération des changements serveur
    // ===================================================================
    private suspend fun tirer(): Resultat {
        // Without a stored cursor, no since parameter is sent and the server is asked for
        // everything.
        val params = prefs.derniereSynchro?.let { mapOf("since" to it) } ?: emptyMap()
        val reponse = api.get("sync", params)
        val data = when (reponse) {
            is Reponse.Erreur -> return Resultat(false, reponse.message)
            is Reponse.Ok -> reponse.corps
        }

        // Data is applied before the cursor is saved, so an exception while applying leaves the
        // old cursor in place and the same changes are fetched again.
        appliquer(data)
        // A response without server_time stores null, which makes the next pull a full one.
        prefs.derniereSynchro = texteOuNul(data, "server_time")
        return Resultat(true)
    }

    /**
     * Applique en base locale tout ce que le serveur a renvoyé. Une ligne encore sale ici n'est pas
     * écrasée : elle est plus récente, et la prochaine poussée l'envoie.
     */
    private fun appliquer(data: JSONObject) {
        // Famille : nom, code et objectifs hebdomadaires.
        data.optJSONObject("family")?.let { f ->
            prefs.familleNom = f.optString("name", prefs.familleNom)
            prefs.familleCode = f.optString("invite_code", prefs.familleCode)
            // When a key is absent, optString and optInt fall back to the current preference, so a
            // partial family object leaves the other settings unchanged.
            prefs.objectifMoments = f.optInt("weekly_events_target", prefs.objectifMoments)
            prefs.objectifMinutes = f.optInt("weekly_minutes_target", prefs.objectifMinutes)
        }
        // Membres.
        data.optJSONArray("members")?.let { liste ->
            for (i in 0 until liste.length()) {
                val m = liste.getJSONObject(i)
                // Members are saved without any dirty check. role becomes null when it is missing
                // or empty.
                base.enregistrerMembre(
                    Membre(m.optInt("id"), m.optString("first_name"), m.optString("email"), texteOuNul(m, "role"))
                )
            }
        }
        // Enfants : ceux supprimés côté serveur sont supprimés localement.
        data.optJSONArray("children")?.let { liste ->
            for (i in 0 until liste.length()) {
                val o = liste.getJSONObject(i)
                val uuid = o.optString("uuid")
                if (estSupprime(o)) {
                    // The deletion applies even to a locally dirty row, and clearing its flag
                    // stops the deleted row from being pushed back.
                    base.supprimerEnfant(uuid); base.marquerPropre("enfants", listOf(uuid))
                } else if (!base.estSale("enfants", uuid)) {
                    // Rows are saved with sale = false so they are not echoed back on the next
                    // push. An unparseable birthdate becomes null, and avatar and colour fall back
                    // to defaults.
                    base.enregistrerEnfant(
                        Enfant(uuid, o.optString("first_name"), texteOuNul(o, "birthdate")?.let {
                            runCatching { LocalDate.parse(it) }.getOrNull()
                        }, o.optString("avatar", "🙂"), o.optString("color", "#6366F1"), o.optInt("sort")),
                        sale = false,
                    )
                }
            }
        }
        // Défis.
        data.optJSONArray("goals")?.let { liste ->
            for (i in 0 until liste.length()) {
                val o = liste.getJSONObject(i)
                val uuid = o.optString("uuid")
                if (estSupprime(o)) {
                    base.supprimerDefi(uuid); base.marquerPropre("defis", listOf(uuid))
                } else if (!base.estSale("defis", uuid)) {
                    // Missing fields default to a star emoji, Defi.SEMAINE as period, a target of
                    // 1 and active true. child_uuid stays null when absent.
                    base.enregistrerDefi(
                        Defi(uuid, o.optString("title"), o.optString("emoji", "⭐"),
                            o.optString("period", Defi.SEMAINE), o.optInt("target", 1),
                            texteOuNul(o, "child_uuid"), o.optBoolean("active", true), o.optInt("sort")),
                        sale = false,
                    )
                }
            }
        }
        // Moments.
        data.optJSONArray("events")?.let { liste ->
            for (i in 0 until liste.length()) {
                val o = liste.getJSONObject(i)
                val uuid = o.optString("uuid")
                if (estSupprime(o)) {
                    base.supprimerMoment(uuid); base.marquerPropre("moments", listOf(uuid))
                } else if (!base.estSale("moments", uuid)) {
                    // Children arrive as a JSON array of uuids, and a missing array leaves the
                    // list empty.
                    val enfants = mutableListOf<String>()
                    o.optJSONArray("children")?.let { arr ->
                        for (j in 0 until arr.length()) enfants.add(arr.getString(j))
                    }
                    // The isNull checks keep absent numbers as null instead of optInt's zero. A
                    // missing or unparseable start falls back to the current local time.
                    base.enregistrerMoment(
                        Moment(uuid, o.optString("title"), texteOuNul(o, "description"),
                            if (o.isNull("activity_id")) null else o.optInt("activity_id"),
                            dateHeure(o.optString("start_datetime")) ?: LocalDateTime.now(),
                            o.optInt("planned_duration", 30),
                            if (o.isNull("actual_duration")) null else o.optInt("actual_duration"),
                            texteOuNul(o, "location"), o.optString("status", Moment.PREVU),
                            instant(texteOuNul(o, "started_at")), instant(texteOuNul(o, "ended_at")),
                            if (o.isNull("rating")) null else o.optInt("rating"), enfants),
                        sale = false,
                    )
                }
            }
        }
        // Pointages.
        data.optJSONArray("goal_logs")?.let { liste ->
            for (i in 0 until liste.length()) {
                val o = liste.getJSONObject(i)
                val uuid = o.optString("uuid")
                // A log with no goal uuid is ignored unless it is a deletion.
                val defiUuid = texteOuNul(o, "goal_uuid")
                if (estSupprime(o)) {
                    base.supprimerPointage(uuid); base.marquerPropre("pointages", listOf(uuid))
                } else if (!defiUuid.isNullOrEmpty() && !base.estSale("pointages", uuid)) {
                    // A missing or unparseable done_on date is recorded as today.
                    val date = runCatching { LocalDate.parse(o.optString("done_on")) }.getOrElse { LocalDate.now() }
                    base.enregistrerPointage(
                        Pointage(uuid, defiUuid, date, texteOuNul(o, "note")),
                        sale = false,
                    )
                }
            }
        }
        // Activités (la catégorie imbriquée est aplatie).
        data.optJSONArray("activities")?.let { liste ->
            for (i in 0 until liste.length()) {
                val o = liste.getJSONObject(i)
                // The nested category supplies the name and emoji. Without one, the name is null
                // and the emoji falls back to the sparkle default.
                val cat = o.optJSONObject("category")
                // Activities are never deleted locally. An inactive or deleted one is still saved,
                // with actif set to false.
                base.enregistrerActivite(
                    Activite(o.optInt("id"), o.optString("name"), texteOuNul(o, "description"),
                        cat?.optString("name"), cat?.optString("emoji") ?: "✨",
                        o.optInt("min_age"), o.optInt("max_age", 18), o.optInt("duration", 30),
                        o.optBoolean("indoor", true), o.optBoolean("outdoor", false),
                        texteOuNul(o, "material"), o.optInt("estimated_cost")),
                    actif = o.optBoolean("active", true) && !estSupprime(o),
                )
            }
        }
    }

    // ----------------------------------------------------------------- conversions
    private fun isoDepuisMillis(ms: Long?): String? = ms?.let {
        // Null input stays null, so absent timestamps are left out of the pushed record.
        DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(it))
    }

    /**
     * Empty or unparseable text yields null instead of throwing, so one bad timestamp does not
     * stop the pull.
     */
    private fun instant(iso: String?): Instant? = iso?.takeIf { it.isNotEmpty() }?.let {
        runCatching { Instant.parse(it) }.getOrNull()
    }

    /**
     * The offset written in the text is honoured, then the instant is shown in the device's zone.
     * For example, 10:00+02:00 read on a UTC device gives 08:00. Unparseable text gives null.
     */
    private fun dateHeure(iso: String?): LocalDateTime? = iso?.takeIf { it.isNotEmpty() }?.let {
        runCatching { LocalDateTime.ofInstant(OffsetDateTime.parse(it).toInstant(), ZoneId.systemDefault()) }
            .getOrNull()
    }
}
