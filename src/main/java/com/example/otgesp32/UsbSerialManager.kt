/*
 * Finds the first USB serial device, opens it at 115200 baud, 8 data bits, 1 stop bit and no
 * parity, and turns the incoming bytes into text lines or complete JSON values for a Listener.
 * start() registers a receiver for permission, attach and detach broadcasts, tries to connect at
 * once and starts a reconnect poll every 2.5 s. stop() cancels the poll, closes the port and
 * unregisters the receiver. A permission request goes out through a PendingIntent whose reply
 * comes back to the same receiver, which then connects the matching driver. Bytes arrive on the
 * SerialInputOutputManager's thread, so the shared line buffer is locked and every listener call
 * is posted to the main looper.
 */
package com.example.otgesp32

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import androidx.core.content.ContextCompat
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import com.hoho.android.usbserial.util.SerialInputOutputManager
import java.nio.charset.StandardCharsets

class UsbSerialManager(
    private val context: Context,
    private val listener: Listener,
) {

    /**
     * Both callbacks always run on the main thread, because they are only invoked through
     * mainHandler.post.
     */
    interface Listener {
        fun onJsonLine(jsonLine: String)
        fun onStatus(status: String)
    }

    private val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The permission reply broadcast carries this action, and the receiver's filter includes it,
     * so the reply reaches usbReceiver.
     */
    private val actionUsbPermission = context.packageName + ".USB_PERMISSION"

    /**
     * Only running gates scheduleReconnect and reconnectRunnable, so once stop() clears it, late
     * errors and detach events schedule nothing.
     */
    private var running = false
    private var serialPort: UsbSerialPort? = null
    private var ioManager: SerialInputOutputManager? = null
    private var receiverRegistered = false
    /** Set while a permission request waits for its answer, so the poll does not ask again. */
    private var permissionRequested = false
    /**
     * Holds decoded text that has not been delivered yet, across reads; it is only used under
     * synchronized(lineBuffer) in parseLines and the helpers it calls.
     */
    private val lineBuffer = StringBuilder()

    /**
     * Built lazily on the first permission request; the fixed request code and FLAG_UPDATE_CURRENT
     * make every request reuse one PendingIntent.
     */
    private val permissionIntent: PendingIntent by lazy {
        // The system fills the device and the answer into the reply, so it must be mutable, which
        // API 31 and above need stated; a mutable PendingIntent must name its package (API 34).
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        PendingIntent.getBroadcast(context, 0, Intent(actionUsbPermission).setPackage(context.packageName), flags)
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            when (intent?.action) {
                actionUsbPermission -> {
                    permissionRequested = false
                    val device = intent.getParcelableExtraCompat<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    val granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    // On denial, or when the extra lacks a device, the reconnect run 1.5 s later
                    // calls findAndConnectFirstDevice again, which asks for permission again.
                    if (granted && device != null) {
                        postStatus("USB 权限已授予: ${device.deviceName}")
                        connectDevice(device)
                    } else {
                        postStatus("USB 权限被拒绝")
                        scheduleReconnect(1500)
                    }
                }

                // This connects the first driver found, which need not be the device that was just
                // attached.
                UsbManager.ACTION_USB_DEVICE_ATTACHED -> {
                    postStatus("检测到 USB 设备插入，尝试连接")
                    findAndConnectFirstDevice()
                }

                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    val device = intent.getParcelableExtraCompat<UsbDevice>(UsbManager.EXTRA_DEVICE)
                    postStatus("USB 设备已断开: ${device?.deviceName ?: "unknown"}")
                    // The port is closed first, so serialPort is null when reconnectRunnable fires
                    // and it probes for devices again.
                    closePort()
                    scheduleReconnect(1200)
                }
            }
        }
    }

    /**
     * The runnable re-posts itself every 2.5 s while running, so it works as a polling loop that
     * only probes when no port is open; scheduleReconnect removes pending copies first, so at most
     * one is queued.
     */
    private val reconnectRunnable = object : Runnable {
        override fun run() {
            if (!running) return
            if (serialPort == null) {
                findAndConnectFirstDevice()
            }
            scheduleReconnect(2500)
        }
    }

    fun start() {
        running = true
        // The receiver is registered before the first connect attempt, so a permission reply for
        // that attempt has somewhere to land.
        registerReceiverIfNeeded()
        findAndConnectFirstDevice()
        scheduleReconnect(2500)
    }

    fun stop() {
        running = false
        // A reply that comes while stopped is missed, so the next start asks again.
        permissionRequested = false
        mainHandler.removeCallbacks(reconnectRunnable)
        closePort()
        unregisterReceiverIfNeeded()
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter().apply {
            addAction(actionUsbPermission)
            addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
            addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        }
        ContextCompat.registerReceiver(
            context,
            usbReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        receiverRegistered = true
    }

    private fun unregisterReceiverIfNeeded() {
        if (!receiverRegistered) return
        // runCatching swallows the exception thrown if the receiver is no longer registered.
        runCatching { context.unregisterReceiver(usbReceiver) }
        receiverRegistered = false
    }

    private fun findAndConnectFirstDevice() {
        val drivers = findAllSerialDrivers()
        if (drivers.isEmpty()) {
            postStatus(buildNoDriverStatus())
            return
        }

        // Only the first driver is used; drivers found by the prober come before the CDC ACM
        // fallback drivers added in findAllSerialDrivers.
        val driver = drivers.first()
        val device = driver.device
        if (!usbManager.hasPermission(device)) {
            if (permissionRequested) return
            permissionRequested = true
            postStatus("正在申请 USB 权限: ${device.deviceName}")
            // The connection then continues in usbReceiver once the permission broadcast arrives.
            usbManager.requestPermission(device, permissionIntent)
            return
        }

        connectDriver(driver)
    }

    private fun connectDevice(device: UsbDevice) {
        val drivers = findAllSerialDrivers()
        // The match is by deviceId, because the UsbDevice from the intent is a different object
        // from the ones the prober returns.
        val matched = drivers.firstOrNull { it.device.deviceId == device.deviceId }
        if (matched == null) {
            postStatus("未找到对应的串口驱动: ${formatDevice(device)}")
            return
        }
        connectDriver(matched)
    }

    private fun findAllSerialDrivers(): MutableList<UsbSerialDriver> {
        val drivers = UsbSerialProber.getDefaultProber().findAllDrivers(usbManager).toMutableList()
        // Tracking deviceIds keeps one driver per device, so the fallback skips devices the
        // default prober already claimed.
        val seenDeviceIds = drivers.map { it.device.deviceId }.toMutableSet()

        usbManager.deviceList.values.forEach { device ->
            if (seenDeviceIds.contains(device.deviceId)) return@forEach
            if (isCdcAcmDevice(device)) {
                drivers.add(CdcAcmSerialDriver(device))
                seenDeviceIds.add(device.deviceId)
                postStatus("使用 CDC ACM 串口驱动: ${formatDevice(device)}")
            }
        }

        return drivers
    }

    private fun isCdcAcmDevice(device: UsbDevice): Boolean {
        // A device counts as CDC ACM when the library probe accepts it or when its device class or
        // any interface class is COMM or CDC_DATA.
        if (CdcAcmSerialDriver.probe(device)) return true
        if (device.deviceClass == UsbConstants.USB_CLASS_COMM) return true
        if (device.deviceClass == UsbConstants.USB_CLASS_CDC_DATA) return true

        for (i in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(i)
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_COMM) return true
            if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA) return true
        }
        return false
    }

    private fun buildNoDriverStatus(): String {
        val connected = usbManager.deviceList.values.toList()
        if (connected.isEmpty()) return "未检测到 USB 设备"
        val desc = connected.joinToString(" | ") { formatDevice(it) }
        return "检测到 USB 设备，但未匹配串口驱动: $desc"
    }

    private fun formatDevice(device: UsbDevice): String {
        // For example, a device with two interfaces gives "if0 cls=2 sub=2,if1 cls=10 sub=0".
        val interfaces = (0 until device.interfaceCount).joinToString(",") { index ->
            val usbInterface = device.getInterface(index)
            "if$index cls=${usbInterface.interfaceClass} sub=${usbInterface.interfaceSubclass}"
        }
        return "vid=${device.vendorId} pid=${device.productId} cls=${device.deviceClass} [$interfaces]"
    }

    private fun connectDriver(driver: UsbSerialDriver) {
        // Closing first means a reconnect never leaves the previous port and its I/O manager
        // running.
        closePort()

        val connection = usbManager.openDevice(driver.device)
        if (connection == null) {
            postStatus("打开 USB 设备失败")
            return
        }

        val port = driver.ports.firstOrNull()
        if (port == null) {
            postStatus("设备没有可用串口端口")
            return
        }

        try {
            port.open(connection)
            port.setParameters(115200, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // A failure to set DTR or RTS is ignored, and the port still counts as open.
            runCatching { port.setDTR(true) }
            runCatching { port.setRTS(true) }

            // serialPort is only set after open and setParameters succeed, so until then the poll
            // keeps treating the device as unconnected.
            serialPort = port
            startIoLoop(port)
            postStatus("串口已打开，波特率 115200: ${formatDevice(driver.device)}")
        } catch (e: Exception) {
            postStatus("串口打开失败: ${e.message}")
            // serialPort is not set yet, so the port that did open is closed here.
            runCatching { port.close() }
            closePort()
            scheduleReconnect(1200)
        }
    }

    private fun startIoLoop(port: UsbSerialPort) {
        val manager = SerialInputOutputManager(
            port,
            object : SerialInputOutputManager.Listener {
                // This runs on the I/O thread; closing the port, unless another has replaced it, and
                // the retry after 1.2 s run on the main thread through mainHandler.
                override fun onRunError(e: Exception) {
                    postStatus("串口读取异常: ${e.message}")
                    mainHandler.post { if (serialPort === port) closePort() }
                    scheduleReconnect(1200)
                }

                override fun onNewData(data: ByteArray) {
                    parseLines(data)
                }
            },
        )
        manager.start()
        ioManager = manager
    }

    /**
     * Each chunk is split at CR or LF; if no break is buffered, one complete JSON value is cut out
     * instead. Example: "{"a":1}{"b":[2]}" with no newline gives {"a":1}, then {"b":[2]}, then the
     * loop returns. Example: "ok\r\n" gives "ok", then an empty line that postSerialLine drops.
     */
    private fun parseLines(data: ByteArray) {
        val chunk = String(data, StandardCharsets.UTF_8)
        synchronized(lineBuffer) {
            lineBuffer.append(chunk)
            while (true) {
                val lineEnd = firstLineBreakIndex()
                if (lineEnd >= 0) {
                    val jsonLine = lineBuffer.substring(0, lineEnd).trim()
                    lineBuffer.delete(0, lineEnd + 1)
                    postSerialLine(jsonLine)
                    continue
                }

                val jsonEnd = completeJsonEndIndex()
                // An incomplete value stays buffered until later chunks complete it.
                if (jsonEnd < 0) return
                val jsonLine = lineBuffer.substring(0, jsonEnd + 1).trim()
                lineBuffer.delete(0, jsonEnd + 1)
                postSerialLine(jsonLine)
            }
        }
    }

    private fun firstLineBreakIndex(): Int {
        // For "a\r\nb", lf is 2 and cr is 1, so the break at 1 is used and the LF is left for the
        // next pass.
        val lf = lineBuffer.indexOf("\n")
        val cr = lineBuffer.indexOf("\r")
        return when {
            lf < 0 -> cr
            cr < 0 -> lf
            else -> minOf(lf, cr)
        }
    }

    // Drops text before the first '{' or '[' and returns the index of the bracket
    // that closes that JSON value, or -1 if it is not complete yet.
    private fun completeJsonEndIndex(): Int {
        var start = -1
        for (i in 0 until lineBuffer.length) {
            val ch = lineBuffer[i]
            if (ch == '{' || ch == '[') {
                start = i
                break
            }
        }
        if (start < 0) {
            // More than 4096 characters with no line break and no opening bracket are discarded,
            // so the buffer cannot grow without limit.
            if (lineBuffer.length > 4096) {
                lineBuffer.clear()
            }
            return -1
        }
        if (start > 0) {
            lineBuffer.delete(0, start)
        }

        // depth counts brackets outside strings, treating both kinds alike, and escapes are
        // tracked so a quote or bracket inside a string is not counted. Example: {"k":"}"} returns
        // 8, because the } at index 6 is inside the string.
        var depth = 0
        var inString = false
        var escaped = false
        for (i in 0 until lineBuffer.length) {
            val ch = lineBuffer[i]
            if (inString) {
                if (escaped) {
                    escaped = false
                } else if (ch == '\\') {
                    escaped = true
                } else if (ch == '"') {
                    inString = false
                }
                continue
            }

            when (ch) {
                '"' -> inString = true
                '{', '[' -> depth++
                '}', ']' -> {
                    depth--
                    if (depth == 0) return i
                    if (depth < 0) return -1
                }
            }
        }
        return -1
    }

    private fun postSerialLine(line: String) {
        // Empty results, such as the gap between CR and LF, are never delivered.
        if (line.isNotEmpty()) {
            mainHandler.post { listener.onJsonLine(line) }
        }
    }

    private fun closePort() {
        // The I/O manager is stopped before the port is closed, and both fields are nulled, so the
        // poll sees no open port.
        ioManager?.stop()
        ioManager = null
        runCatching { serialPort?.close() }
        serialPort = null
    }

    private fun postStatus(msg: String) {
        mainHandler.post { listener.onStatus(msg) }
    }

    private fun scheduleReconnect(delayMs: Long) {
        if (!running) return
        // Removing the pending copy first means a new delay replaces an earlier one rather than
        // adding a second run.
        mainHandler.removeCallbacks(reconnectRunnable)
        mainHandler.postDelayed(reconnectRunnable, delayMs)
    }

    private inline fun <reified T : Parcelable> Intent.getParcelableExtraCompat(name: String): T? {
        // API 33 and above use the typed getParcelableExtra; older versions use the deprecated
        // untyped form, with the reified T giving the result type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getParcelableExtra(name, T::class.java)
        } else {
            @Suppress("DEPRECATION")
            getParcelableExtra(name)
        }
    }
}
