/*
 * Renders the sign-in screen, where pill buttons switch between three modes: sign in, create a
 * family, or join one. Each field's text is held in local remembered state, and the screen shows
 * only the fields the current mode needs. A per-mode validity check decides whether the main
 * button is enabled, and tapping it passes the fields to the matching `AppEtat` method.
 * `etat.message` and `etat.occupe` are read back to show feedback and block input. Every input
 * goes through `Champ`, which gives all fields the same styled outlined text box.
 */
package com.evvitor.nosmoments.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvitor.nosmoments.AppEtat

@Composable
fun EcranAuth(etat: AppEtat) {
    // The field values survive mode switches because hidden fields are not cleared, so a `nom`
    // typed under "Créer" is still sent if the user switches to "Rejoindre".
    var mode by remember { mutableStateOf(Mode.CONNEXION) }
    var prenom by remember { mutableStateOf("") }
    var nom by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    var nomFamille by remember { mutableStateOf("") }
    var codeFamille by remember { mutableStateOf("") }

    Column(
        Modifier.fillMaxWidth().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("❤️", fontSize = 44.sp)
            Text("Nos Moments", color = Teintes.encre, fontSize = 26.sp, fontWeight = FontWeight.Bold)
            Text(
                "Plus de temps pour l'essentiel.",
                color = Teintes.encreDouce, fontSize = 14.sp, textAlign = TextAlign.Center,
            )
        }
        Spacer(Modifier.height(8.dp))

        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Pastille("Connexion", mode == Mode.CONNEXION) { mode = Mode.CONNEXION }
            Pastille("Créer", mode == Mode.CREATION) { mode = Mode.CREATION }
            Pastille("Rejoindre", mode == Mode.REJOINDRE) { mode = Mode.REJOINDRE }
        }

        if (mode == Mode.REJOINDRE) {
            // The code is uppercased on every keystroke, so typing "martin-74kd8" stores and
            // displays "MARTIN-74KD8".
            Champ(codeFamille, "Code famille — ex. MARTIN-74KD8", onChange = {
                codeFamille = it.uppercase()
            })
        }
        // First and last name are asked for in both the create and join modes, but never when
        // signing in.
        if (mode != Mode.CONNEXION) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Champ(prenom, "Prénom", Modifier.weight(1f)) { prenom = it }
                Champ(nom, "Nom", Modifier.weight(1f)) { nom = it }
            }
        }
        if (mode == Mode.CREATION) {
            Champ(nomFamille, "Nom de la famille") { nomFamille = it }
        }
        // Trimming runs on each change, so a leading or trailing space is dropped the moment it is
        // typed and never reaches `etat`.
        Champ(email, "Adresse e-mail", clavier = KeyboardType.Email) { email = it.trim() }
        Champ(motDePasse, "Mot de passe", motDePasse = true) { motDePasse = it }

        // Whatever text `etat` holds in `message` is shown in red under the fields, in every mode.
        etat.message?.let { Text(it, color = Teintes.rouge, fontSize = 13.sp) }

        // Signing in only needs both fields non-blank, while creating or joining also needs a
        // password of at least 8 characters and a first name. For example, "abc1234" (7
        // characters) enables "Se connecter" but leaves "Créer ma famille" disabled. `nom` is
        // never required.
        val valide = when (mode) {
            Mode.CONNEXION -> email.isNotBlank() && motDePasse.isNotBlank()
            Mode.CREATION -> email.isNotBlank() && motDePasse.length >= 8 &&
                prenom.isNotBlank() && nomFamille.isNotBlank()
            Mode.REJOINDRE -> email.isNotBlank() && motDePasse.length >= 8 &&
                prenom.isNotBlank() && codeFamille.isNotBlank()
        }
        val libelle = when (mode) {
            Mode.CONNEXION -> "Se connecter"
            Mode.CREATION -> "Créer ma famille"
            Mode.REJOINDRE -> "Rejoindre"
        }
        // While `etat.occupe` is true the button is disabled, so a second tap cannot start another
        // request before the current one finishes.
        BoutonPrincipal(libelle, enabled = valide && !etat.occupe) {
            when (mode) {
                Mode.CONNEXION -> etat.connexion(email, motDePasse)
                Mode.CREATION -> etat.creerFamille(prenom, nom, email, motDePasse, nomFamille)
                Mode.REJOINDRE -> etat.rejoindreFamille(prenom, nom, email, motDePasse, codeFamille)
            }
        }

        // The length hint appears only in the two modes that enforce the 8-character rule.
        if (mode != Mode.CONNEXION) {
            Text("Le mot de passe doit faire au moins 8 caractères.", color = Teintes.encrePale, fontSize = 12.sp)
        }
    }
}

/**
 * Single-line outlined text field that always fills the width it is given. The caller's modifier
 * comes first, so a `weight` set in a `Row` still limits the width. When `motDePasse` is true the
 * text is masked, and `clavier` picks the keyboard type.
 */
@Composable
fun Champ(
    valeur: String,
    etiquette: String,
    modifier: Modifier = Modifier,
    motDePasse: Boolean = false,
    clavier: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    OutlinedTextField(
        value = valeur,
        onValueChange = onChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(etiquette, fontSize = 13.sp) },
        singleLine = true,
        visualTransformation = if (motDePasse) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = clavier),
        shape = RoundedCornerShape(18.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = Teintes.carte,
            unfocusedContainerColor = Teintes.carte,
            focusedBorderColor = Teintes.nuit,
            unfocusedBorderColor = Teintes.bordure,
            focusedLabelColor = Teintes.encreDouce,
            unfocusedLabelColor = Teintes.encrePale,
        ),
    )
}
