package com.evvitor.nosmoments

import android.content.Intent
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** La mise à jour proposée, refusée pour plus tard, puis installée. */
class MiseAJourEcranTest : TestEcran(connecte = false) {
    override fun avantLancement() {
        serveur.apk = File.createTempFile("semainier", ".apk").apply { writeBytes(ByteArray(300_000) { it.toByte() }) }
        serveur.versionCode = 11
        serveur.versionNom = "1.3.0"
    }

    @Test
    fun plusTardPuisMettreAJour() {
        ouvrir()
        voir("Nouvelle version disponible")
        voir("Version 1.3.0 — la vôtre est la 1.2.1.")
        cliquer("Plus tard")
        assertTrue(absent("Nouvelle version disponible"))

        etat.verifierMiseAJour()
        cliquer("Mettre à jour")
        voir("Autorisez l'installation depuis cette application, puis réessayez.")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(contexte as android.app.Application).nextStartedActivity.action)

        shadowOf(contexte.packageManager).setCanRequestPackageInstalls(true)
        cliquer("Mettre à jour")
        compose.waitUntil(10_000) { shadowOf(android.os.Looper.getMainLooper()).idle(); etat.telechargementMaj == -2 }
        val installation = shadowOf(contexte as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installation.action)
        assertEquals("application/vnd.android.package-archive", installation.type)
        assertEquals("com.evvitor.nosmoments.fichiers", installation.data!!.authority)
        assertEquals(300_000L, File(contexte.getExternalFilesDir(null), "semainier-11.apk").length())
    }
}
