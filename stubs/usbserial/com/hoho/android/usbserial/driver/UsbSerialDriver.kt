/*
 * Stand-in for the USB serial library, which no registry serves: a driver for one USB device and
 * the serial ports it offers.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbDevice

interface UsbSerialDriver {
    val device: UsbDevice
    val ports: List<UsbSerialPort>
}
