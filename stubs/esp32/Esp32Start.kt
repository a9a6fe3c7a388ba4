/*
 * The start: runs the app under Robolectric as a phone runs it (RunningApp), with the stand-in
 * ESP32 plugged in, lets the page finish loading, and has the ESP32 send each line of the text
 * file given as -Dlines. It prints the app's log output, then the day's ridfly log file, and
 * stops the activity:
 *   mvn -q test -Dtest=Esp32Start -Dlines=stubs/esp32/sample.txt
 */
package esp32

import com.example.otgesp32.RunningApp
import java.io.File
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class Esp32Start : RunningApp() {

    @Test
    fun run() {
        val file = File(System.getProperty("lines") ?: error("name the file of lines with -Dlines=<file>"))
        val lines = file.readLines().filter { it.isNotBlank() }
        ShadowLog.stream = System.out
        Esp32.plugIn(app, hasPermission = true)
        launch()
        finishPageLoad()

        lines.forEach { Esp32.send(it + "\n") }
        val deadline = System.currentTimeMillis() + 10_000
        while (Esp32.hasUnsentData() && System.currentTimeMillis() < deadline) runMainLooper(50)
        runMainLooper(1000)
        stopApp()
        runMainLooper(500)
        ShadowLog.stream = null

        println("==== $todayLog")
        print(if (todayLog.exists()) todayLog.readText() else "(no log file)\n")
    }

    private fun runMainLooper(millis: Long) {
        val end = System.currentTimeMillis() + millis
        do {
            idle()
            Thread.sleep(10)
        } while (System.currentTimeMillis() < end)
    }
}
