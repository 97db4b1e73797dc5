package com.evvitor.nosmoments.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import com.evvitor.nosmoments.BuildConfig
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Mises à jour automatiques : le serveur publie une APK + un fichier
 * version.json (version_code, version_name, url). L'application interroge ce
 * fichier ; si une version plus récente existe, elle la télécharge et la propose
 * à l'installation.
 */
object MiseAJour {

    data class Info(val code: Int, val nom: String, val url: String)

    /** Interroge le serveur ; null si aucune mise à jour ou en cas d'échec. */
    suspend fun disponible(serveur: String): Info? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        return@withContext try {
            val url = URL(serveur.trimEnd('/') + "/apk/version.json")
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.setRequestProperty("Accept", "application/json")
            if (conn.responseCode !in 200..299) return@withContext null
            val texte = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                .use { it.readText() }
            val json = JSONObject(texte)
            val code = json.optInt("version_code")
            // Seules les versions plus récentes que celle installée sont proposées
            if (code <= BuildConfig.VERSION_CODE) return@withContext null
            val lien = json.optString("url").ifEmpty {
                serveur.trimEnd('/') + "/apk/semainier.apk"
            }
            Info(code, json.optString("version_name", "?"), lien)
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Télécharge l'APK dans le stockage app et renvoie le fichier ; null si échec. */
    suspend fun telecharger(
        context: Context,
        info: Info,
        progression: (Int) -> Unit,
    ): File? = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        return@withContext try {
            val dossier = File(context.getExternalFilesDir(null), "")
            dossier.mkdirs()
            val fichier = File(dossier, "semainier-${info.code}.apk")
            if (fichier.exists()) fichier.delete()
            conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 60000
            }
            if (conn.responseCode !in 200..299) return@withContext null
            val total = conn.contentLength
            var lu = 0L
            var dernier = -2
            conn.inputStream.use { entree ->
                FileOutputStream(fichier).use { sortie ->
                    val tampon = ByteArray(65536)
                    while (true) {
                        val n = entree.read(tampon)
                        if (n < 0) break
                        sortie.write(tampon, 0, n)
                        lu += n
                        val pct = if (total > 0) (lu * 100 / total).toInt() else -1
                        if (pct != dernier) {
                            dernier = pct
                            progression(pct)
                        }
                    }
                }
            }
            if (total > 0 && fichier.length() < total) { fichier.delete(); return@withContext null }
            fichier
        } catch (e: Exception) {
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Vérifie l'autorisation « Installer des applis inconnues ». */
    fun installationAutorisee(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /** Ouvre l'écran Android où activer « Installer des applis inconnues ». */
    fun demanderAutorisation(context: Context) {
        context.startActivity(
            Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Ouvre le sélecteur d'installation Android pour l'APK téléchargé. */
    fun installer(context: Context, fichier: File) {
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fichiers",
            fichier
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
