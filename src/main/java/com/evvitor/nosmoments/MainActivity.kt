package com.evvitor.nosmoments

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import com.evvitor.nosmoments.notif.Rappels

// Activité unique de l'application : affiche `Application(etat)`.
class MainActivity : ComponentActivity() {

    // État de l'application, partagé avec `Application`.
    private val etat: AppEtat by viewModels()

    // Lanceur pour la permission POST_NOTIFICATIONS — le résultat est ignoré.
    private val demanderNotifications: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Crée le canal de notifications des rappels.
        Rappels.creerCanal(this)
        // Runs on every creation, including after rotation; a refusal is not stored, so the
        // request may be launched again.
        demanderPermissionNotifications()
        setContent {
            Application(etat)
        }
    }

    // Sur API ≥ 33, demande la permission de notifications si elle n'est pas encore accordée ; en dessous, rien.
    private fun demanderPermissionNotifications() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; earlier versions need no
        // request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        val accordee = ContextCompat.checkSelfPermission(
            this, android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
        // Launching from onCreate works because the launcher was registered at construction,
        // before STARTED, as registerForActivityResult requires.
        if (!accordee) demanderNotifications.launch(android.Manifest.permission.POST_NOTIFICATIONS)
    }
}
