/*
 * Drives the page-facing jobs of MainActivity under Robolectric: location fixes and their status
 * scripts, a location denial, link routing, the all-files settings screen, the update check
 * against a local HTTPS server, and the NativeBridge calls for history logs, the whitelist and app
 * facts. The history tests mix two log formats: the day's log, fed through onJsonLine with one
 * record per line, and a log written directly as one JSON array.
 */
package com.example.otgesp32

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class PageJobsTest : RunningApp() {

    /**
     * Looked up on each use, so it always belongs to the WebView of the activity launched in the
     * current test.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("NativeBridge") as MainActivity.NativeBridge

    private fun grantLocation() = shadowOf(app).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /**
     * Asks the activity's WebViewClient about a main-frame GET request with a gesture; true means
     * the client handled the URL itself instead of letting the WebView load it.
     */
    private fun opens(url: String): Boolean {
        val request = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        return shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, request)
    }

    @Test
    fun phoneLocationReachesThePageAProviderOffIsReportedAndThePagePromptIsGranted() {
        grantLocation()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launch()
        finishPageLoad()

        // A GPS fix must yield a script with the exact coordinates; 22.5 and 114.25 are exact in
        // binary, so their printed form is predictable.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.5; longitude = 114.25 })
        idle()
        assertTrue(scripts.contains("window.updatePhoneLocation && window.updatePhoneLocation(22.5, 114.25);"))

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        idle()
        assertTrue(statuses().any { it.contains("定位服务未开启: gps") })

        var granted = false
        shadowOf(webView).webChromeClient.onGeolocationPermissionsShowPrompt("http://www.rid-app.example",
            GeolocationPermissions.Callback { _, allow, _ -> granted = allow })
        assertTrue(granted)
    }

    @Test
    fun aLocationDenialGivesAStatusAndAToast() {
        launch()
        // Answers the launch's permission request with a denial for every permission it asked for,
        // using the same request code.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()

        assertEquals("手机定位未授权", ShadowToast.getTextOfLatestToast())
        assertTrue(statuses().any { it.contains("手机定位未授权") })
    }

    @Test
    fun mapLinksOpenAnOutsideAppAndOtherLinksStayInTheWebView() {
        launch()
        // Drops any activity started during launch, so each nextStartedActivity below comes from
        // the link just checked.
        shadowOf(activity).clearNextStartedActivities()

        // Both the amap app scheme and the uri.amap.com web link go to an outside app as
        // ACTION_VIEW, carrying the original URI.
        assertTrue(opens("androidamap://viewMap?lat=22.5&lon=114.0"))
        assertEquals(Uri.parse("androidamap://viewMap?lat=22.5&lon=114.0"), shadowOf(activity).nextStartedActivity.data)
        assertTrue(opens("https://uri.amap.com/marker?position=114.0,22.5"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertFalse(opens("http://www.rid-app.example/help.html"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun withoutAllFilesAccessTheSettingsScreenOpensAndTheBridgeTellsTheState() {
        grantLocation()
        launch()

        // With location granted and no all-files access, launch itself opens the settings screen
        // for this package.
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:com.example.otgesp32"), settings.data)
        assertFalse(bridge.hasStorageAccess())
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        assertTrue(bridge.hasStorageAccess())
    }

    /** A TLS context for the host with a certificate that keytool makes, and that alone it trusts. */
    private fun tlsFor(host: String): SSLContext {
        // Only a fresh temporary name is kept; the empty file is removed so that keytool creates
        // the PKCS12 store there.
        val store = File.createTempFile("tls", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        // The host goes into both the CN and a DNS subject alternative name, which HTTPS hostname
        // checks read; waitFor makes sure the store is written before it is loaded.
        ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-dname", "CN=$host", "-ext", "SAN=dns:$host",
            "-validity", "2", "-keystore", store.path, "-storepass", "changeit").inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, "changeit".toCharArray()) }.keyManagers
        // Trust is built from the same store as the keys, so the self-signed certificate is the
        // only one this context accepts.
        val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            .apply { init(keys) }.trustManagers
        return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
    }

    private fun withVersionServer(version: String, block: (AtomicInteger) -> Unit) {
        val served = AtomicInteger()
        val tls = tlsFor("www.rid-app.example")
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/pro.txt") { exchange ->
            val body = "$version\n".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            // Counted after the body is written, so a count of 1 means one full response went out.
            served.incrementAndGet()
        }
        server.start()
        val systemTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        // The process-wide default factory is swapped so that HttpsURLConnection trusts the test
        // certificate; the finally block restores it and stops the server even when the block
        // fails.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        try {
            block(served)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(systemTls)
            server.stop(0)
        }
    }

    @Test
    fun aNewerVersionOffersADialogWhoseButtonOpensTheDownload() = withVersionServer("9.9") {
        launch()
        // The version check completes outside the test thread, so the looper is run until the
        // dialog appears.
        waitFor("the update dialog") { ShadowDialog.getLatestDialog() != null }
        shadowOf(activity).clearNextStartedActivities()

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val download = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, download.action)
        assertEquals("https://www.rid-app.example/downloads/rid-sentinel-app.apk", download.dataString)
    }

    @Test
    fun theSameVersionOffersNothing() = withVersionServer("1.0") { served ->
        launch()
        // After the one request, 300 ms and a looper run leave time for a late dialog; 1.0 matches
        // appVersion, so no dialog may show.
        waitFor("the version request") { served.get() == 1 }
        Thread.sleep(300)
        idle()
        assertNull(ShadowDialog.getLatestDialog())
    }

    /**
     * Writes a log as one JSON array: A with a position at 1000, only a mac at 2000, A without a
     * position at 3000, A with a position at 4000.
     */
    private fun writeArrayLog(name: String): File {
        fun entry(time: Long, payload: String) = JSONObject().put("received_at", time).put("payload", JSONObject(payload))
        val entries = JSONArray()
            .put(entry(1000, """{"basic_id":"A","drone_lat":22.1,"drone_long":114.1}"""))
            .put(entry(2000, """{"mac":"m:b"}"""))
            .put(entry(3000, """{"basic_id":"A"}"""))
            .put(entry(4000, """{"basic_id":"A","drone_lat":22.3,"drone_long":114.3}"""))
        return File(ridRoot, "logs/$name").apply { parentFile!!.mkdirs(); writeText(entries.toString()) }
    }

    @Test
    fun historyListsAndReadsTheLoggedFiles() {
        launch()
        activity.onJsonLine(sample[0])
        activity.onJsonLine(sample[1])
        waitForLog(2)
        writeArrayLog("20240101.json")

        val files = JSONArray(bridge.listHistoryFiles())
        // Today's log is expected first, then 20240101.json; size is the file length in bytes.
        assertEquals(listOf(todayLog.name, "20240101.json"), List(files.length()) { files.getJSONObject(it).getString("name") })
        assertEquals(todayLog.length(), files.getJSONObject(0).getLong("size"))
        val today = JSONArray(bridge.readHistoryFile(todayLog.name))
        assertEquals("1581F5FKD229400200XY", today.getJSONObject(1).getJSONObject("payload").getString("basic_id"))
        assertEquals(4, JSONArray(bridge.readHistoryFile("20240101.json")).length())
        // A name that climbs out of logs gives an empty array, and so does a file that is not
        // there.
        assertEquals("[]", bridge.readHistoryFile("../whitelist.json"))
        assertEquals("[]", bridge.listHistorySerials("today.json"))
    }

    @Test
    fun historyBySerialCountsOrdersLimitsAndTracks() {
        launch()
        val file = writeArrayLog("20240101.json").name

        val serials = JSONArray(bridge.listHistorySerials(file))
        // A serial is the basic_id, or the mac when there is none; A counts its entries at 1000,
        // 3000 and 4000, with first and last seen at 1000 and 4000.
        assertEquals("""{"serial":"A","count":3,"first_seen":1000,"last_seen":4000}""", serials.getJSONObject(0).toString())
        assertEquals("""{"serial":"m:b","count":1,"first_seen":2000,"last_seen":2000}""", serials.getJSONObject(1).toString())

        // A limit of 2 keeps the newest two, 3000 and 4000, in ascending time; a limit of 0 still
        // gives one entry, and 1000 gives all three.
        val newest = JSONArray(bridge.readHistoryBySerial(file, "A", 2))
        assertEquals(listOf(3000L, 4000L), List(newest.length()) { newest.getJSONObject(it).getLong("received_at") })
        assertEquals(1, JSONArray(bridge.readHistoryBySerial(file, "A", 0)).length())
        assertEquals(3, JSONArray(bridge.readHistoryBySerial(file, "A", 1000)).length())

        // The track keeps only entries with both coordinates, so the entry at 3000 drops out, and
        // renames the coordinates lat and lng.
        val track = JSONArray(bridge.readTrackBySerial(file, "A"))
        assertEquals("""[{"received_at":1000,"lat":22.1,"lng":114.1},{"received_at":4000,"lat":22.3,"lng":114.3}]""", track.toString())
    }

    @Test
    fun theWhitelistIsCreatedEmptySavedCleanAndReadBack() {
        launch()

        assertEquals("[]", bridge.getWhitelist())
        assertTrue(File(ridRoot, "whitelist.json").exists())
        // Saving trims each serial, drops empty ones and later duplicates, keeps first-seen order
        // and reports the cleaned count, 2 here.
        assertEquals("""{"ok":true,"count":2}""", bridge.saveWhitelist("""[" 1581F5FKD229400200XY ", "", "A", "1581F5FKD229400200XY"]"""))
        assertEquals("""["1581F5FKD229400200XY","A"]""", bridge.getWhitelist())
        // Input that is not JSON gives ok false with a message and leaves the saved list as it
        // was.
        val failed = JSONObject(bridge.saveWhitelist("not json"))
        assertFalse(failed.getBoolean("ok"))
        assertTrue(failed.getString("error").isNotEmpty())
        assertEquals("""["1581F5FKD229400200XY","A"]""", bridge.getWhitelist())
    }

    @Test
    fun appFactsGiveTheVersionAndTheStorageRoot() {
        launch()

        assertEquals("1.0", bridge.appVersion())
        assertEquals(ridRoot.absolutePath, bridge.storageRootPath())
    }
}
