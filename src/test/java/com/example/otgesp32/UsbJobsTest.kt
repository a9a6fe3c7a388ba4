package com.example.otgesp32

import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import esp32.Esp32
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class UsbJobsTest : RunningApp() {

    /**
     * Counts scripts that pass the record to __ridNativeReceive as a quoted JSON string, so a
     * count of 2 means the record went out twice.
     */
    private fun timesSent(record: String) = scripts.count { it.contains("__ridNativeReceive(" + JSONObject.quote(record)) }

    private fun sentToPage(record: String) = timesSent(record) > 0

    /** Gives the last script the app evaluated the page's answer to it. */
    private fun pageAnswers(result: String) {
        // Only the latest evaluated script's callback gets the answer; the clock then moves 700 ms
        // so that a delayed resend can run.
        shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue(result)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700))
    }

    private fun statusCount(text: String) = statuses().count { it.contains(text) }

    private fun answerPermission(granted: Boolean) {
        // On a grant the device is marked as permitted first, so a permission check made when the
        // broadcast arrives finds it.
        if (granted) shadowOf(app.getSystemService(Context.USB_SERVICE) as UsbManager).addOrUpdateUsbDevice(Esp32.device, true)
        app.sendBroadcast(
            Intent(app.packageName + ".USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, Esp32.device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted)
        )
        idle()
    }

    @Test
    fun aJsonRecordAndABeaconLineReachThePageAndTheDaysLog() {
        Esp32.plugIn(app, hasPermission = true)
        launch()
        finishPageLoad()
        // The same beacon, its location message flagged as heading west (direction + 180).
        Esp32.send(sample[0] + "\n", sample[1] + "\n", sample[1].replace("12205A14", "12225A14") + "\n")

        // Three records are logged: the JSON line as given, the beacon line decoded into the
        // fields below, and the same beacon with the changed location message.
        val logged = waitForLog(3)
        assertEquals(JSONObject(sample[0]).toString(), logged[0].toString())
        assertEquals(
            """{"mac":"60:55:f9:12:34:56","rssi":-62,"drone_lat":22.543096,"drone_long":114.057865,""" +
                """"drone_altitude":120,"height_agl":100,"speed":5,"heading":90,"pilot_lat":22.5412,""" +
                """"pilot_long":114.0553,"basic_id":"1581F5FKD229400200XY","op_id":"CHN-OP-12345","src":"wifi"}""",
            logged[1].toString(),
        )
        assertTrue(sentToPage(sample[0]))
        assertTrue(sentToPage(logged[1].toString()))
        assertEquals(270, logged[2].getInt("heading"))
    }

    @Test
    fun splitRecordsJoinedValuesAndCrLfArriveWholeAndInvalidLinesAreSkipped() {
        Esp32.plugIn(app, hasPermission = true)
        launch()
        // The first record is split over two chunks, the second chunk holds two records back to
        // back ended by CRLF, then comes the invalid sample line, then a CRLF-ended record; four
        // records must be logged in order.
        Esp32.send(
            """{"basic_id":"A","rssi":""", "-50}\n",
            """{"basic_id":"B"}{"basic_id":"C"}""", "\r\n",
            sample[2] + "\n",
            """{"basic_id":"D"}""" + "\r\n",
        )

        val logged = waitForLog(4)
        assertEquals(listOf("A", "B", "C", "D"), logged.map { it.getString("basic_id") })
        assertEquals(-50, logged[0].getInt("rssi"))

        Esp32.send("""[{"basic_id":"E"},{"basic_id":"F"}]""" + "\n")
        waitFor("the array record") { todayLog.readLines().size == 5 }
        // A top-level array is logged as one record whose payload is the whole array of two.
        assertEquals(2, JSONObject(todayLog.readLines()[4]).getJSONArray("payload").length())
        assertFalse(statuses().any { it.contains("RID日志写入失败") })
    }

    @Test
    fun recordsBeforeThePageIsReadyAreQueuedAndSentWhenItFinishes() {
        Esp32.plugIn(app, hasPermission = true)
        launch()
        Esp32.send(sample[0] + "\n")
        waitForLog(1)
        // Before onPageFinished the record is logged but not sent to the page.
        assertFalse(sentToPage(sample[0]))

        finishPageLoad()
        assertEquals(1, timesSent(sample[0]))

        // The receiver keeps what it queued itself and drops what failed; a missing receiver gets it again.
        pageAnswers("\"QUEUED_NO_HANDLER\"")
        pageAnswers("\"ERROR:bad\"")
        assertEquals(1, timesSent(sample[0]))
        pageAnswers("\"NO_HANDLER\"")
        assertEquals(2, timesSent(sample[0]))
    }

    @Test
    fun withoutPermissionTheAppAsksAndConnectsOnceGrantedAndAsksAgainAfterADenial() {
        Esp32.plugIn(app, hasPermission = false)
        launch()
        idle()
        assertEquals(1, statusCount("正在申请 USB 权限"))
        // Five seconds without an answer bring no second request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000))
        assertEquals(1, statusCount("正在申请 USB 权限"))

        answerPermission(false)
        assertEquals(1, statusCount("USB 权限被拒绝"))
        // After a denial, a new request follows within 1.5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(2, statusCount("正在申请 USB 权限"))

        answerPermission(true)
        assertEquals(1, statusCount("串口已打开"))
        Esp32.send(sample[0] + "\n")
        waitForLog(1)
    }

    @Test
    fun aDetachClosesThePortAndALaterAttachReconnects() {
        Esp32.plugIn(app, hasPermission = true)
        launch()
        waitFor("the port to open") { statusCount("串口已打开") == 1 }

        Esp32.unplug(app)
        waitFor("the detach") { statusCount("USB 设备已断开") == 1 }
        // Once the device is detached, the status for no device is expected within 1.2 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        assertTrue(statusCount("未检测到 USB 设备") > 0)

        Esp32.plugIn(app, hasPermission = true)
        waitFor("the port to open again") { statusCount("串口已打开") == 2 }
        Esp32.send(sample[0] + "\n")
        waitForLog(1)
    }

    @Test
    fun aFailingOpenReachesThePageAndAToast() {
        Esp32.plugIn(app, hasPermission = true)
        // Stalled control requests make setting the line coding or control lines fail, so the open
        // fails; the connection count back at 0 shows that the opened connection was closed.
        Esp32.stallControlRequests = true
        launch()
        idle()

        assertEquals(1, statusCount("串口打开失败"))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("串口打开失败"))
        assertEquals(0, Esp32.openConnections)
    }
}
