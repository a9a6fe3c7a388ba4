/*
 * Stand-in for the ESP32 on the USB OTG cable, for the tests and the start under Robolectric: a
 * CDC ACM device (a communications interface and a data interface with bulk endpoints) plugged
 * into Robolectric's UsbManager. Its bulk IN transfers give back the bytes it was told to send,
 * in the chunks it was given, and wait out the timeout as a real read does when it has none; once
 * unplugged, or on a closed connection, they fail at once. RunningApp names Esp32Connection in
 * @Config(shadows).
 */
package esp32

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsbDeviceConnection

object Esp32 {
    /** Guards what the device holds for the host, its attachment and the connections' state. */
    internal val lock = ReentrantLock()
    internal val changed: Condition = lock.newCondition()
    internal val toHost = ArrayDeque<ByteArray>()
    internal var attached = false

    /** Connections opened to the device and not closed yet. */
    var openConnections = 0
        internal set

    /** When set, the device refuses control requests (line coding, control lines). */
    @Volatile
    var stallControlRequests = false

    val device: UsbDevice by lazy { buildDevice() }

    /** Plugs the device in, with or without the app's permission, as a new device. */
    fun plugIn(context: Context, hasPermission: Boolean) {
        stallControlRequests = false
        update {
            toHost.clear()
            attached = true
            openConnections = 0
        }
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(device, hasPermission)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    fun unplug(context: Context) {
        update { attached = false }
        shadowOf(usbManager(context)).removeUsbDevice(device)
        context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
    }

    /** Queues each chunk for the host, to be read by one bulk IN transfer. */
    fun send(vararg chunks: String) {
        update { chunks.forEach { toHost.add(it.toByteArray(Charsets.UTF_8)) } }
    }

    fun hasUnsentData(): Boolean = lock.withLock { toHost.isNotEmpty() }

    internal fun update(change: () -> Unit) = lock.withLock {
        change()
        changed.signalAll()
    }

    private fun usbManager(context: Context) = context.getSystemService(Context.USB_SERVICE) as UsbManager

    private fun buildDevice(): UsbDevice {
        val control = UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1)
        control.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 16)))
        val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
        data.setEndpoints(
            arrayOf(
                UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            )
        )
        val configuration = UsbConfiguration(1, "ESP32", 0x80, 250)
        configuration.setInterfaces(arrayOf(control, data))
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "ESP32-RID"
        }
        return UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x303A, 0x1001, UsbConstants.USB_CLASS_MISC, 2, 1,
            "Espressif", "ESP32 RID receiver", "1.00", arrayOf(configuration), null,
            false, false, false, false, false,
        ).build(serial)
    }
}

/** The connection to the stand-in ESP32: IN bulk transfers come from what Esp32 was told to send. */
@Implements(UsbDeviceConnection::class)
class Esp32Connection : ShadowUsbDeviceConnection() {
    private var closed = false

    init {
        Esp32.update { Esp32.openConnections++ }
    }

    /** Once closed, a read still waiting on this connection fails and takes nothing. */
    @Implementation
    protected fun close() = Esp32.update {
        if (!closed) Esp32.openConnections--
        closed = true
    }

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        if (endpoint.direction != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout)
        var wait = TimeUnit.MILLISECONDS.toNanos(timeout.toLong())
        Esp32.lock.withLock {
            while (true) {
                if (!Esp32.attached || closed) return -1
                val chunk = Esp32.toHost.removeFirstOrNull()
                if (chunk != null) {
                    val count = minOf(length, chunk.size)
                    chunk.copyInto(buffer, 0, 0, count)
                    if (count < chunk.size) Esp32.toHost.addFirst(chunk.copyOfRange(count, chunk.size))
                    return count
                }
                if (wait <= 0) return -1
                wait = Esp32.changed.awaitNanos(wait)
            }
        }
    }

    @Implementation
    override fun controlTransfer(
        requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray?, length: Int, timeout: Int,
    ): Int = if (Esp32.stallControlRequests) -1 else length
}
