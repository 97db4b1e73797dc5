// The start: the API server's stand-in and the app under Robolectric, which hosts it here.
// `mvn -q test -Dtest=Lanceur` launches MainActivity for real, its server setting (SharedPreferences
// "semainier", key "serveur") pointed at the stand-in, and prints what the screen shows once the
// opening image is gone, with a PNG screenshot in target/ecran.png.
package stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ApplicationProvider
import com.evvitor.nosmoments.MainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Démarre le serveur de remplacement et y pointe l'application, avant qu'elle ne démarre. */
class RegleServeur(val serveur: ServeurApi = ServeurApi(), private val avant: (ServeurApi) -> Unit = {}) : ExternalResource() {
    override fun before() {
        serveur.demarrer()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("semainier", Context.MODE_PRIVATE)
            .edit().putString("serveur", serveur.adresse).commit()
        avant(serveur)
    }

    override fun after() = serveur.arreter()
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Lanceur {
    private val serveur = RegleServeur()
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val regles: RuleChain = RuleChain.outerRule(serveur).around(compose)

    @Test
    fun lancer() {
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
        println(compose.onRoot().printToString(Int.MAX_VALUE))
        val image = File("target/ecran.png")
        val vue = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(bitmap))
        image.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Capture d'écran : ${image.absolutePath} — serveur : ${serveur.serveur.adresse}")
    }
}
