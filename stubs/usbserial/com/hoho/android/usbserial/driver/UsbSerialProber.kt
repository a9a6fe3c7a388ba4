/*
 * Stand-in for the USB serial library, which no registry serves: the default prober knows the
 * CDC ACM class alone, and finds a driver for each such device that UsbManager lists.
 */
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbManager

class UsbSerialProber private constructor() {

    fun findAllDrivers(usbManager: UsbManager): List<UsbSerialDriver> =
        usbManager.deviceList.values
            .filter { CdcAcmSerialDriver.probe(it) }
            .map { CdcAcmSerialDriver(it) }

    companion object {
        @JvmStatic
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}
