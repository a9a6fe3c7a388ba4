/*
 * Stand-in for the USB serial library, which no registry serves: a driver for USB CDC ACM
 * devices (communications class, abstract control model) through the Android USB host API.
 * The port claims the control and data interfaces, reads from the data interface's bulk IN
 * endpoint and sends line coding and control line state as CDC class requests.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.IOException

class CdcAcmSerialDriver(override val device: UsbDevice) : UsbSerialDriver {

    override val ports: List<UsbSerialPort> = listOf(CdcAcmSerialPort())

    private inner class CdcAcmSerialPort : UsbSerialPort {
        private var connection: UsbDeviceConnection? = null
        private var controlInterface: UsbInterface? = null
        private var dataInterface: UsbInterface? = null
        private var readEndpoint: UsbEndpoint? = null
        private var dtr = false
        private var rts = false

        override fun open(connection: UsbDeviceConnection) {
            if (this.connection != null) throw IOException("Already open")
            val interfaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            val control = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM }
                ?: interfaces.firstOrNull()
                ?: throw IOException("No interface")
            val data = interfaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA } ?: control
            for (usbInterface in setOf(control, data)) {
                if (!connection.claimInterface(usbInterface, true)) {
                    throw IOException("Could not claim interface ${usbInterface.id}")
                }
            }
            val endpoints = (0 until data.endpointCount).map { data.getEndpoint(it) }
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            readEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN }
                ?: throw IOException("No bulk IN endpoint")
            controlInterface = control
            dataInterface = data
            this.connection = connection
        }

        // This stub does no argument check and sends stopBits unchanged. The library instead
        // rejects a baud rate of zero or less and maps its stop-bit constants to line-coding
        // codes, so STOPBITS_1 becomes 0.
        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val lineCoding = byteArrayOf(
                baudRate.toByte(),
                (baudRate shr 8).toByte(),
                (baudRate shr 16).toByte(),
                (baudRate shr 24).toByte(),
                stopBits.toByte(),
                parity.toByte(),
                dataBits.toByte(),
            )
            classRequest(SET_LINE_CODING, 0, lineCoding)
        }

        override fun setDTR(value: Boolean) {
            dtr = value
            setControlLines()
        }

        override fun setRTS(value: Boolean) {
            rts = value
            setControlLines()
        }

        private fun setControlLines() {
            classRequest(SET_CONTROL_LINE_STATE, (if (dtr) 1 else 0) or (if (rts) 2 else 0), null)
        }

        private fun classRequest(request: Int, value: Int, data: ByteArray?) {
            val connection = connection ?: throw IOException("Not open")
            val result = connection.controlTransfer(
                REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, controlInterface!!.id,
                data, data?.size ?: 0, CONTROL_TIMEOUT_MS,
            )
            if (result < 0) throw IOException("Control request $request failed: $result")
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val connection = connection ?: throw IOException("Not open")
            val started = System.nanoTime()
            val count = connection.bulkTransfer(readEndpoint, dest, dest.size, timeout)
            if (count >= 0) return count
            // bulkTransfer gives -1 both for a timeout and for a failure; only a timeout takes
            // the whole wait.
            if ((System.nanoTime() - started) / 1_000_000 >= timeout) return 0
            throw IOException("Read failed, the device may be gone")
        }

        override fun close() {
            val connection = connection ?: return
            this.connection = null
            setOfNotNull(controlInterface, dataInterface).forEach { connection.releaseInterface(it) }
            connection.close()
        }
    }

    companion object {
        private const val USB_SUBCLASS_ACM = 2
        private const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
        private const val SET_LINE_CODING = 0x20
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val CONTROL_TIMEOUT_MS = 5000

        /** A CDC ACM device has a communications interface of the abstract control model. */
        @JvmStatic
        fun probe(device: UsbDevice): Boolean = (0 until device.interfaceCount).any {
            val usbInterface = device.getInterface(it)
            usbInterface.interfaceClass == UsbConstants.USB_CLASS_COMM &&
                usbInterface.interfaceSubclass == USB_SUBCLASS_ACM
        }
    }
}
