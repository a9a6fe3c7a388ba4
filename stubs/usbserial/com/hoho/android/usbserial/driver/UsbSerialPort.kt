/*
 * Stand-in for the USB serial library, which no registry serves: one serial port of a USB device.
 * The stop bit and parity constants are the codes of the CDC line coding.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDeviceConnection
import java.io.IOException

interface UsbSerialPort {
    @Throws(IOException::class)
    fun open(connection: UsbDeviceConnection)

    @Throws(IOException::class)
    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    @Throws(IOException::class)
    fun setDTR(value: Boolean)

    @Throws(IOException::class)
    fun setRTS(value: Boolean)

    /** Reads into dest; returns the count read, or 0 when nothing came within timeout ms. */
    @Throws(IOException::class)
    fun read(dest: ByteArray, timeout: Int): Int

    @Throws(IOException::class)
    fun close()

    companion object {
        const val STOPBITS_1 = 0
        const val PARITY_NONE = 0
    }
}
