// Stand-in for the device that starts the app: Robolectric hosts Android here, so this does what
// the launcher and the activity manager would. It starts the stand-in backend and points the app
// at it, lets Robolectric create the real App from the manifest, launches the manifest's launcher
// activity through the launcher intent, follows the activities the app starts in turn while the
// main looper runs, then prints the texts the screen shows and saves a screenshot (Robolectric's
// native graphics) as target/app-start.png.
// Run it with: mvn -B -q test -Dtest=AppStart
package stubs.host

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.backend.StandInBackend
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    companion object {
        @BeforeClass
        @JvmStatic
        fun startBackend() {
            StandInBackend.start()
        }
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var activity: Activity? = null
        while (intent != null) {
            activity = launch(intent)
            intent = shadowOf(app).nextStartedActivity
        }
        val screen = activity!!.window.decorView
        println("Screen: ${activity.javaClass.name}")
        texts(screen).forEach { println("  $it") }
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/app-start.png")
    }

    private fun launch(intent: Intent): Activity {
        // An intent without a component throws here, whereas Android resolves it through the
        // package manager.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // The earlier activity stays resumed, whereas Android pauses it when the next one starts.
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        // Lets the main looper run what the app starts, including replies from the backend.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return activity
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is EditText -> listOf(if (view.text.isNullOrEmpty()) "[${view.hint ?: ""}]" else "[${view.text}]")
        view is TextView -> if (view.text.isNullOrBlank()) emptyList() else listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
