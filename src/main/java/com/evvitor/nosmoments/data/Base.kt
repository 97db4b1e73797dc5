/*
 * Keeps a family planner's data in a local SQLite database: children, timed moments, challenges
 * and their check-ins, an activity catalogue and members. It also tracks which rows still have to
 * be sent to a server. Readers go through the null-tolerant cursor helpers, skip soft-deleted rows
 * and fill in defaults for NULL columns when building the model objects. Saves in the four synced
 * tables stamp maj with the current instant and by default set sale to 1. Deletions only mark
 * rows. The sending side reads pending rows as generic maps with sales(), then calls
 * marquerEnvoyees, which clears sale only where maj has not changed since that read; marquerPropre
 * clears it unconditionally.
 */
package com.evvitor.nosmoments.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * Base SQLite du téléphone. Les lignes modifiées sont marquées « sales »
 * jusqu'à ce qu'elles soient envoyées au serveur.
 */
class Base(context: Context) :
    SQLiteOpenHelper(context, "semainier.db", null, 1) {

    /**
     * Creates the version-1 schema. The tables enfants, moments, defis and pointages share the
     * sync columns maj (UTC ISO text from maintenant), supprime (set on soft delete, NULL while
     * the row is live) and sale (1 while the row waits to be sent). The activites and membres
     * tables have none of these columns and are only overwritten or wiped.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE enfants (
                uuid TEXT PRIMARY KEY, prenom TEXT NOT NULL, naissance TEXT,
                avatar TEXT, couleur TEXT, ordre INTEGER DEFAULT 0,
                maj TEXT, supprime TEXT, sale INTEGER DEFAULT 0)"""
        )
        // debut, demarre_a and termine_a hold epoch milliseconds, so range filters compare plain
        // integers; enfants holds child uuids joined by commas.
        db.execSQL(
            """CREATE TABLE moments (
                uuid TEXT PRIMARY KEY, titre TEXT NOT NULL, description TEXT, activite_id INTEGER,
                debut INTEGER NOT NULL, duree_prevue INTEGER DEFAULT 30, duree_reelle INTEGER,
                lieu TEXT, statut TEXT DEFAULT 'planned', demarre_a INTEGER, termine_a INTEGER,
                ressenti INTEGER, enfants TEXT,
                maj TEXT, supprime TEXT, sale INTEGER DEFAULT 0)"""
        )
        // Serves the debut range filters and the ordering used by every moment query.
        db.execSQL("CREATE INDEX moments_debut ON moments (debut)")
        db.execSQL(
            """CREATE TABLE defis (
                uuid TEXT PRIMARY KEY, titre TEXT NOT NULL, emoji TEXT, periode TEXT DEFAULT 'week',
                cible INTEGER DEFAULT 1, enfant_uuid TEXT, actif INTEGER DEFAULT 1, ordre INTEGER DEFAULT 0,
                maj TEXT, supprime TEXT, sale INTEGER DEFAULT 0)"""
        )
        // fait_le holds ISO yyyy-MM-dd text, which compares in calendar order, so pointages() can
        // filter it with string bounds.
        db.execSQL(
            """CREATE TABLE pointages (
                uuid TEXT PRIMARY KEY, defi_uuid TEXT NOT NULL, fait_le TEXT NOT NULL, note TEXT,
                maj TEXT, supprime TEXT, sale INTEGER DEFAULT 0)"""
        )
        db.execSQL("CREATE INDEX pointages_defi ON pointages (defi_uuid, fait_le)")
        // id is an INTEGER PRIMARY KEY, so the id given to enregistrerActivite decides which row
        // is replaced.
        db.execSQL(
            """CREATE TABLE activites (
                id INTEGER PRIMARY KEY, nom TEXT NOT NULL, description TEXT, categorie TEXT, emoji TEXT,
                age_min INTEGER, age_max INTEGER, duree INTEGER, dedans INTEGER, dehors INTEGER,
                materiel TEXT, cout INTEGER, actif INTEGER DEFAULT 1)"""
        )
        db.execSQL(
            """CREATE TABLE membres (
                id INTEGER PRIMARY KEY, prenom TEXT, email TEXT, role TEXT)"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, ancienne: Int, nouvelle: Int) = Unit

    /**
     * ISO_INSTANT yields UTC text ending in Z. marquerEnvoyees compares this value for exact
     * equality, so every save must write a fresh one.
     */
    private fun maintenant(): String =
        DateTimeFormatter.ISO_INSTANT.format(Instant.now())

    // --- Outils de lecture ---------------------------------------------------

    private fun texte(c: Cursor, col: String): String? {
        // getColumnIndex returns -1 for a column absent from the result, so a missing column and a
        // NULL value both yield null instead of throwing; entier and longNul follow the same rule.
        val i = c.getColumnIndex(col)
        return if (i >= 0 && !c.isNull(i)) c.getString(i) else null
    }

    private fun entier(c: Cursor, col: String): Int? {
        val i = c.getColumnIndex(col)
        return if (i >= 0 && !c.isNull(i)) c.getInt(i) else null
    }

    private fun longNul(c: Cursor, col: String): Long? {
        val i = c.getColumnIndex(col)
        return if (i >= 0 && !c.isNull(i)) c.getLong(i) else null
    }

    // --- Enfants -------------------------------------------------------------

    fun enfants(): List<Enfant> {
        // Soft-deleted children are skipped, and rows come out sorted by ordre, then by first
        // name.
        val liste = mutableListOf<Enfant>()
        readableDatabase.rawQuery(
            "SELECT * FROM enfants WHERE supprime IS NULL ORDER BY ordre, prenom", null
        ).use { c ->
            while (c.moveToNext()) {
                // A naissance that LocalDate.parse rejects becomes null rather than aborting the
                // whole list; a NULL uuid throws.
                liste += Enfant(
                    uuid = texte(c, "uuid")!!,
                    prenom = texte(c, "prenom") ?: "",
                    naissance = texte(c, "naissance")?.let { runCatching { LocalDate.parse(it) }.getOrNull() },
                    avatar = texte(c, "avatar") ?: "🙂",
                    couleur = texte(c, "couleur") ?: "#6366F1",
                    ordre = entier(c, "ordre") ?: 0,
                )
            }
        }
        return liste
    }

    /**
     * Insert-or-replace keyed by uuid. REPLACE deletes the old row and inserts a new one, so any
     * column not put here falls back to its default. That resets supprime to NULL, which means
     * saving a soft-deleted child revives it. Passing sale = false stores the row without queueing
     * it for sending.
     */
    fun enregistrerEnfant(enfant: Enfant, sale: Boolean = true) {
        val v = ContentValues().apply {
            put("uuid", enfant.uuid)
            put("prenom", enfant.prenom)
            put("naissance", enfant.naissance?.toString())
            put("avatar", enfant.avatar)
            put("couleur", enfant.couleur)
            put("ordre", enfant.ordre)
            // The new maj written on every save is how marquerEnvoyees detects an edit made after
            // sales() read the row.
            put("maj", maintenant())
            put("sale", if (sale) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("enfants", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Only marks the row as deleted; see marquerSupprime.
     */
    fun supprimerEnfant(uuid: String) = marquerSupprime("enfants", uuid)

    // --- Moments -------------------------------------------------------------

    fun moments(du: LocalDate, au: LocalDate): List<Moment> {
        // Bounds are local-midnight instants: from du's midnight, inclusive, up to the midnight
        // after au, exclusive. With du = au this covers one day, 86,400,000 ms, barring a
        // daylight-saving change.
        val debut = du.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        val fin = au.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // The bounds are bound as text. Because debut has integer affinity, SQLite converts them
        // before comparing, so the comparison stays numeric.
        return requete(
            "SELECT * FROM moments WHERE supprime IS NULL AND debut >= ? AND debut < ? ORDER BY debut",
            arrayOf(debut.toString(), fin.toString())
        )
    }

    /** Les moments déjà faits ou sautés, du plus récent au plus ancien. */
    fun momentsFaits(limite: Int = 100): List<Moment> = requete(
        "SELECT * FROM moments WHERE supprime IS NULL AND statut IN ('done','skipped') ORDER BY debut DESC LIMIT $limite",
        null
    )

    /**
     * Unlike the other readers, this one does not filter on supprime, so a soft-deleted moment is
     * still returned by its uuid.
     */
    fun moment(uuid: String): Moment? =
        requete("SELECT * FROM moments WHERE uuid = ?", arrayOf(uuid)).firstOrNull()

    /** Le prochain moment prévu ou en cours. */
    fun prochainMoment(): Moment? = requete(
        "SELECT * FROM moments WHERE supprime IS NULL AND statut IN ('planned','running') AND debut >= ? " +
            "ORDER BY debut LIMIT 1",
        // On garde les moments commencés depuis peu même si l'heure est passée.
        arrayOf((System.currentTimeMillis() - 2 * 60 * 60 * 1000).toString())
    ).firstOrNull()

    /**
     * If several moments are marked running, the earliest-starting one is returned.
     */
    fun momentEnCours(): Moment? =
        requete("SELECT * FROM moments WHERE supprime IS NULL AND statut = 'running' ORDER BY debut LIMIT 1", null)
            .firstOrNull()

    /**
     * Returns only planned moments starting from now on. Unlike prochainMoment, there is no
     * two-hour grace period and running moments are left out.
     */
    fun momentsAVenir(): List<Moment> = requete(
        "SELECT * FROM moments WHERE supprime IS NULL AND statut = 'planned' AND debut >= ? ORDER BY debut",
        arrayOf(System.currentTimeMillis().toString())
    )

    /**
     * Same replace semantics as enregistrerEnfant: supprime, the only column not listed, resets to
     * NULL, so saving a moment un-deletes it.
     */
    fun enregistrerMoment(moment: Moment, sale: Boolean = true) {
        val v = ContentValues().apply {
            put("uuid", moment.uuid)
            put("titre", moment.titre)
            put("description", moment.description)
            put("activite_id", moment.activiteId)
            put("debut", moment.debutEnMillis())
            put("duree_prevue", moment.dureePrevue)
            put("duree_reelle", moment.dureeReelle)
            put("lieu", moment.lieu)
            put("statut", moment.statut)
            put("demarre_a", moment.demarreA?.toEpochMilli())
            put("termine_a", moment.termineA?.toEpochMilli())
            put("ressenti", moment.ressenti)
            // For example, ["a","b"] is stored as "a,b". An empty list is stored as an empty
            // string, which requete reads back as an empty list because blank parts are filtered
            // out.
            put("enfants", moment.enfants.joinToString(","))
            put("maj", maintenant())
            put("sale", if (sale) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("moments", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun supprimerMoment(uuid: String) = marquerSupprime("moments", uuid)

    /**
     * Built from moments(du, au): prevus counts every live moment in the range whatever its
     * status, faits counts those with estFait, and minutes sums minutes over those done moments
     * only.
     */
    fun resumeSemaine(du: LocalDate, au: LocalDate): ResumeSemaine {
        val moments = moments(du, au)
        return ResumeSemaine(
            prevus = moments.size,
            faits = moments.count { it.estFait },
            minutes = moments.filter { it.estFait }.sumOf { it.minutes }
        )
    }

    /**
     * Shared mapper for all moment queries. The caller's SQL decides the filtering, ordering and
     * limit, and args bind to its ? placeholders in order.
     */
    private fun requete(sql: String, args: Array<String>?): List<Moment> {
        val liste = mutableListOf<Moment>()
        readableDatabase.rawQuery(sql, args).use { c ->
            while (c.moveToNext()) {
                // A NULL debut maps to epoch 0 rather than failing. The stored instant is turned
                // into wall-clock time in the device's current zone, so the same row reads
                // differently after a time-zone change.
                val debutMs = longNul(c, "debut") ?: 0L
                liste += Moment(
                    uuid = texte(c, "uuid")!!,
                    titre = texte(c, "titre") ?: "",
                    description = texte(c, "description"),
                    activiteId = entier(c, "activite_id"),
                    debut = LocalDateTime.ofInstant(
                        Instant.ofEpochMilli(debutMs), ZoneId.systemDefault()
                    ),
                    dureePrevue = entier(c, "duree_prevue") ?: 30,
                    dureeReelle = entier(c, "duree_reelle"),
                    lieu = texte(c, "lieu"),
                    statut = texte(c, "statut") ?: Moment.PREVU,
                    demarreA = longNul(c, "demarre_a")?.let { Instant.ofEpochMilli(it) },
                    termineA = longNul(c, "termine_a")?.let { Instant.ofEpochMilli(it) },
                    ressenti = entier(c, "ressenti"),
                    enfants = texte(c, "enfants")?.split(",")?.filter { it.isNotBlank() } ?: emptyList()
                )
            }
        }
        return liste
    }

    // --- Défis ---------------------------------------------------------------

    fun defis(actifsSeulement: Boolean = true): List<Defi> {
        // This fragment is spliced into the SQL. An empty string leaves only the supprime filter,
        // so inactive challenges are included.
        val filtre = if (actifsSeulement) "AND actif = 1" else ""
        val liste = mutableListOf<Defi>()
        readableDatabase.rawQuery(
            "SELECT * FROM defis WHERE supprime IS NULL $filtre ORDER BY ordre, titre", null
        ).use { c ->
            while (c.moveToNext()) {
                // actif is stored as 1 or 0, and a NULL counts as active.
                liste += Defi(
                    uuid = texte(c, "uuid")!!,
                    titre = texte(c, "titre") ?: "",
                    emoji = texte(c, "emoji") ?: "⭐",
                    periode = texte(c, "periode") ?: Defi.SEMAINE,
                    cible = entier(c, "cible") ?: 1,
                    enfantUuid = texte(c, "enfant_uuid"),
                    actif = (entier(c, "actif") ?: 1) == 1,
                    ordre = entier(c, "ordre") ?: 0,
                )
            }
        }
        return liste
    }

    /**
     * Same replace semantics as for children: saving clears supprime. The Boolean actif is stored
     * as 1 or 0.
     */
    fun enregistrerDefi(defi: Defi, sale: Boolean = true) {
        val v = ContentValues().apply {
            put("uuid", defi.uuid)
            put("titre", defi.titre)
            put("emoji", defi.emoji)
            put("periode", defi.periode)
            put("cible", defi.cible)
            put("enfant_uuid", defi.enfantUuid)
            put("actif", if (defi.actif) 1 else 0)
            put("ordre", defi.ordre)
            put("maj", maintenant())
            put("sale", if (sale) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("defis", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun supprimerDefi(uuid: String) = marquerSupprime("defis", uuid)

    // --- Pointages -----------------------------------------------------------

    fun pointages(du: LocalDate, au: LocalDate): List<Pointage> {
        // Both bounds are inclusive and compared as ISO date strings, which matches calendar order
        // for four-digit years.
        val liste = mutableListOf<Pointage>()
        readableDatabase.rawQuery(
            "SELECT * FROM pointages WHERE supprime IS NULL AND fait_le >= ? AND fait_le <= ? ORDER BY fait_le",
            arrayOf(du.toString(), au.toString())
        ).use { c ->
            while (c.moveToNext()) {
                // fait_le is NOT NULL in the schema; a malformed value makes LocalDate.parse throw
                // and aborts the whole read.
                liste += Pointage(
                    uuid = texte(c, "uuid")!!,
                    defiUuid = texte(c, "defi_uuid") ?: "",
                    faitLe = LocalDate.parse(texte(c, "fait_le")!!),
                    note = texte(c, "note")
                )
            }
        }
        return liste
    }

    /**
     * Each call creates a new check-in with a random uuid, so checking the same challenge twice on
     * one day stores two rows; nothing here deduplicates them.
     */
    fun pointer(defiUuid: String, jour: LocalDate = LocalDate.now()) {
        enregistrerPointage(
            Pointage(uuid = UUID.randomUUID().toString(), defiUuid = defiUuid, faitLe = jour)
        )
    }

    /**
     * Same upsert and sale rules as the other synced tables; the day is stored as ISO text so
     * pointages() can compare it.
     */
    fun enregistrerPointage(pointage: Pointage, sale: Boolean = true) {
        val v = ContentValues().apply {
            put("uuid", pointage.uuid)
            put("defi_uuid", pointage.defiUuid)
            put("fait_le", pointage.faitLe.toString())
            put("note", pointage.note)
            put("maj", maintenant())
            put("sale", if (sale) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("pointages", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun supprimerPointage(uuid: String) = marquerSupprime("pointages", uuid)

    /** Marque une ligne comme supprimée et à envoyer au serveur. */
    private fun marquerSupprime(table: String, uuid: String) {
        // Soft delete: the row stays so the deletion can be sent, and readers hide it through
        // supprime IS NULL. maintenant() is called twice, so supprime and maj can differ slightly.
        // A uuid with no matching row changes nothing. table is spliced into the SQL and must have
        // supprime, maj and sale columns, or the statement fails.
        writableDatabase.execSQL(
            "UPDATE $table SET supprime = ?, maj = ?, sale = 1 WHERE uuid = ?",
            arrayOf(maintenant(), maintenant(), uuid)
        )
    }

    // --- Activités -----------------------------------------------------------

    fun activites(): List<Activite> {
        // Returns only active activities, sorted by name. NULL columns get defaults, for example
        // ageMax 18, duree 30, dedans true and dehors false.
        val liste = mutableListOf<Activite>()
        readableDatabase.rawQuery("SELECT * FROM activites WHERE actif = 1 ORDER BY nom", null).use { c ->
            while (c.moveToNext()) {
                liste += Activite(
                    id = entier(c, "id") ?: 0,
                    nom = texte(c, "nom") ?: "",
                    description = texte(c, "description"),
                    categorie = texte(c, "categorie"),
                    emoji = texte(c, "emoji") ?: "✨",
                    ageMin = entier(c, "age_min") ?: 0,
                    ageMax = entier(c, "age_max") ?: 18,
                    duree = entier(c, "duree") ?: 30,
                    dedans = (entier(c, "dedans") ?: 1) == 1,
                    dehors = (entier(c, "dehors") ?: 0) == 1,
                    materiel = texte(c, "materiel"),
                    cout = entier(c, "cout") ?: 0,
                )
            }
        }
        return liste
    }

    /**
     * Loads the whole active list and searches it, so an inactive or unknown id yields null.
     */
    fun activite(id: Int) = activites().firstOrNull { it.id == id }

    /**
     * activites has no sync columns. The active state comes from the actif argument rather than
     * from the model, and replacing by id overwrites the whole row.
     */
    fun enregistrerActivite(a: Activite, actif: Boolean) {
        val v = ContentValues().apply {
            put("id", a.id)
            put("nom", a.nom)
            put("description", a.description)
            put("categorie", a.categorie)
            put("emoji", a.emoji)
            put("age_min", a.ageMin)
            put("age_max", a.ageMax)
            put("duree", a.duree)
            put("dedans", if (a.dedans) 1 else 0)
            put("dehors", if (a.dehors) 1 else 0)
            put("materiel", a.materiel)
            put("cout", a.cout)
            put("actif", if (actif) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("activites", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // --- Membres -------------------------------------------------------------

    fun membres(): List<Membre> {
        // Members are returned in id order; a NULL prenom or email reads as an empty string.
        val liste = mutableListOf<Membre>()
        readableDatabase.rawQuery("SELECT * FROM membres ORDER BY id", null).use { c ->
            while (c.moveToNext()) {
                liste += Membre(
                    id = entier(c, "id") ?: 0,
                    prenom = texte(c, "prenom") ?: "",
                    email = texte(c, "email") ?: "",
                    role = texte(c, "role"),
                )
            }
        }
        return liste
    }

    /**
     * Upsert keyed by id. The table has no sale column, so members are never returned by sales().
     */
    fun enregistrerMembre(m: Membre) {
        val v = ContentValues().apply {
            put("id", m.id)
            put("prenom", m.prenom)
            put("email", m.email)
            put("role", m.role)
        }
        writableDatabase.insertWithOnConflict("membres", null, v, SQLiteDatabase.CONFLICT_REPLACE)
    }

    // --- Lignes « sales » : ce qui reste à envoyer au serveur ---------------

    fun sales(table: String): List<Map<String, Any?>> {
        val liste = mutableListOf<Map<String, Any?>>()
        // table is spliced into the SQL and must have a sale column. Soft-deleted rows are
        // included with their supprime stamp, so deletions get sent as well.
        readableDatabase.rawQuery("SELECT * FROM $table WHERE sale = 1", null).use { c ->
            while (c.moveToNext()) {
                val ligne = mutableMapOf<String, Any?>()
                // Each row becomes a map from column name to value covering every column,
                // including maj, supprime and sale.
                for (i in 0 until c.columnCount) {
                    // INTEGER values come back as Long even where the model uses Int, FLOAT values
                    // as Double and anything else as String; NULL stays null.
                    ligne[c.getColumnName(i)] = when {
                        c.isNull(i) -> null
                        c.getType(i) == Cursor.FIELD_TYPE_INTEGER -> c.getLong(i)
                        c.getType(i) == Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
                        else -> c.getString(i)
                    }
                }
                liste += ligne
            }
        }
        return liste
    }

    /** Ces lignes ne sont plus « sales », quelle que soit leur `maj` (suppressions reçues du serveur). */
    fun marquerPropre(table: String, uuids: List<String>) {
        // Without this check an empty list would build "IN ()", which SQLite rejects.
        if (uuids.isEmpty()) return
        // Builds one placeholder per uuid: three uuids give "?,?,?".
        val marques = uuids.joinToString(",") { "?" }
        writableDatabase.execSQL(
            "UPDATE $table SET sale = 0 WHERE uuid IN ($marques)",
            uuids.toTypedArray()
        )
    }

    /** Après un envoi réussi : seules les lignes inchangées depuis leur lecture ([sales]) sont propres. */
    fun marquerEnvoyees(table: String, lignes: List<Map<String, Any?>>) {
        // Each row is cleared by its own UPDATE, matched on the uuid and maj captured by sales().
        // If the row was saved again in the meantime, its maj differs and it stays at sale = 1 for
        // the next pass. IS is used rather than =, so the match also holds when both maj values
        // are NULL.
        lignes.forEach {
            writableDatabase.execSQL("UPDATE $table SET sale = 0 WHERE uuid = ? AND maj IS ?", arrayOf(it["uuid"], it["maj"]))
        }
    }

    /** Vrai tant que la ligne, modifiée ici, attend d'être envoyée. */
    fun estSale(table: String, uuid: String): Boolean = readableDatabase.rawQuery(
        "SELECT 1 FROM $table WHERE uuid = ? AND sale = 1", arrayOf(uuid)
    ).use { it.moveToFirst() }

    /** Efface toutes les données locales. */
    fun viderTout() {
        // Removes every row from all six tables outright, without soft deletion, so nothing is
        // left marked sale; the schema itself is kept.
        val db = writableDatabase
        listOf("enfants", "moments", "defis", "pointages", "activites", "membres")
            .forEach { db.execSQL("DELETE FROM $it") }
    }
}
