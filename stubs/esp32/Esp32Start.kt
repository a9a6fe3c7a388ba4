/*
 * The start: runs the app under Robolectric as a phone runs it (external storage present), with
 * the stand-in ESP32 plugged in, lets the page finish loading, and has the ESP32 send each line of
 * the text file given as -Dlines. It prints the app's log output, then the day's ridfly log file,
 * and stops the activity:
 *   mvn -q test -Dtest=Esp32Start -Dlines=stubs/esp32/sample.txt
 */
package esp32

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import com.example.otgesp32.MainActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Esp32Connection::class])
class Esp32Start {

    @Test
    fun run() {
        val file = File(System.getProperty("lines") ?: error("name the file of lines with -Dlines=<file>"))
        val lines = file.readLines().filter { it.isNotBlank() }
        ShadowLog.stream = System.out
        val storage = ShadowEnvironment.addExternalDir("sdcard")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        Esp32.plugIn(RuntimeEnvironment.getApplication(), hasPermission = true)

        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val webView = controller.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)

        lines.forEach { Esp32.send(it + "\n") }
        val deadline = System.currentTimeMillis() + 10_000
        while (Esp32.hasUnsentData() && System.currentTimeMillis() < deadline) runMainLooper(50)
        runMainLooper(1000)
        controller.pause().stop().destroy()
        runMainLooper(500)
        ShadowLog.stream = null

        val log = File(storage, "ridfly/logs/" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".json")
        println("==== $log")
        print(if (log.exists()) log.readText() else "(no log file)\n")
    }

    private fun runMainLooper(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}
