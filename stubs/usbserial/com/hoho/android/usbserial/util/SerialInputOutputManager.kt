/*
 * Stand-in for the USB serial library, which no registry serves: reads a serial port on a thread
 * of its own and hands each chunk read to the listener, until stop() or a failed read, which it
 * reports through onRunError before it ends.
 */
package com.hoho.android.usbserial.util

import com.hoho.android.usbserial.driver.UsbSerialPort

class SerialInputOutputManager(
    private val port: UsbSerialPort,
    private val listener: Listener,
) {

    interface Listener {
        fun onNewData(data: ByteArray)
        fun onRunError(e: Exception)
    }

    @Volatile
    private var running = false

    fun start() {
        check(!running) { "Already running" }
        running = true
        Thread(::run, "SerialInputOutputManager").start()
    }

    fun stop() {
        running = false
    }

    private fun run() {
        val buffer = ByteArray(BUFFER_SIZE)
        try {
            while (running) {
                val count = port.read(buffer, READ_TIMEOUT_MS)
                if (count > 0 && running) listener.onNewData(buffer.copyOf(count))
            }
        } catch (e: Exception) {
            if (running) {
                running = false
                listener.onRunError(e)
            }
        }
    }

    private companion object {
        const val BUFFER_SIZE = 4096
        const val READ_TIMEOUT_MS = 200
    }
}
