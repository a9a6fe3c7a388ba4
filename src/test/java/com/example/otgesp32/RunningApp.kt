package com.example.otgesp32

import android.app.AppOpsManager
import android.app.Application
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import esp32.Esp32Connection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowWebView

/**
 * Runs MainActivity under Robolectric as a phone does (external storage present), with the
 * stand-in ESP32's connection and a WebView that keeps every script the app evaluates.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [Esp32Connection::class, RecordingWebView::class])
abstract class RunningApp {
    lateinit var storage: File
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    val webView: WebView get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    val scripts: List<String> get() = Shadow.extract<RecordingWebView>(webView).scripts
    val ridRoot: File get() = File(storage, "ridfly")
    val todayLog: File get() = File(ridRoot, "logs/" + SimpleDateFormat("yyyyMMdd", Locale.US).format(Date()) + ".json")
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The lines of the start's sample file: a JSON record, a beacon line, an invalid line, a JSON record. */
    val sample: List<String> get() = File("stubs/esp32/sample.txt").readLines()

    /** The statuses the app sent to the page, as the scripts that carry them. */
    fun statuses() = scripts.filter { it.startsWith("window.onNativeStatus") }

    @Before
    fun addExternalStorage() {
        storage = ShadowEnvironment.addExternalDir("sdcard")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ridRoot.deleteRecursively()
        // As on a new install, all-files access rests on the permission, which is not granted.
        shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT,
        )
    }

    @After
    fun stopApp() {
        controller?.pause()?.stop()?.destroy()
        controller = null
    }

    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    fun finishPageLoad() {
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until the day's log holds count records and gives their payloads. */
    fun waitForLog(count: Int): List<JSONObject> {
        waitFor("$count logged records") { todayLog.exists() && todayLog.readLines().size == count }
        return todayLog.readLines().map { JSONObject(it).getJSONObject("payload") }
    }

    /** Runs the main looper until the condition holds, for work that other threads hand to it. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for $what")
            Thread.sleep(10)
        }
    }
}

@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}
