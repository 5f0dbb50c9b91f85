/*
 * Sends print bytes to a USB printer through Android's USB host API. print picks a device, checks
 * permission, finds an interface with an OUT endpoint and opens the device. It then hands off to
 * sendBytes, which claims the interface and streams the data in bulk transfers. The interface is
 * released and the connection closed in a finally block, even when sending fails. Each failing
 * step throws with a message rather than returning.
 */
package mx.com.calnolio.android.printing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

class UsbPrinterClient(
    private val context: Context
) {
    private val usbManager =
        context.getSystemService(Context.USB_SERVICE) as UsbManager

    fun print(bytes: ByteArray) {
        if (bytes.isEmpty()) {
            throw IllegalArgumentException("No hay bytes para imprimir.")
        }

        val device = findPrinterDevice()
            ?: throw Exception("No se encontró ninguna impresora USB conectada.")

        // The permission request is asynchronous: print throws right after asking, so the caller
        // must retry once the user grants access.
        if (!usbManager.hasPermission(device)) {
            requestPermission(device)
            throw Exception("Android necesita permiso para usar la impresora USB.")
        }

        val usbInterface = findPrinterInterface(device)
            ?: throw Exception("No se encontró interfaz de impresión USB.")

        val endpoint = findOutputEndpoint(usbInterface)
            ?: throw Exception("No se encontró endpoint de salida USB.")

        val connection = usbManager.openDevice(device)
            ?: throw Exception("No se pudo abrir la impresora USB.")

        try {
            sendBytes(connection, usbInterface, endpoint, bytes)
        } finally {
            connection.releaseInterface(usbInterface)
            connection.close()
        }
    }

    private fun sendBytes(
        connection: UsbDeviceConnection,
        usbInterface: UsbInterface,
        endpoint: UsbEndpoint,
        bytes: ByteArray
    ) {
        // Passing true forces the kernel driver off the interface if one holds it.
        val claimed = connection.claimInterface(usbInterface, true)

        if (!claimed) {
            throw Exception("No se pudo tomar control de la impresora USB.")
        }

        var offset = 0

        // Data goes out in slices of up to 4096 bytes, each with an 8 second timeout, so 10000
        // bytes go out as 4096, 4096 and 1808. The offset advances by the bytes actually written,
        // so after a short write the rest is sent in the next round.
        while (offset < bytes.size) {
            val length = minOf(CHUNK_SIZE, bytes.size - offset)
            val chunk = bytes.copyOfRange(offset, offset + length)

            val written = connection.bulkTransfer(
                endpoint,
                chunk,
                chunk.size,
                TIMEOUT
            )

            // A zero or negative result aborts the whole job, and bytes already sent stay sent.
            if (written <= 0) {
                throw Exception(
                    "No se pudieron enviar datos a la impresora USB. Offset: $offset."
                )
            }

            offset += written
        }
    }

    private fun findPrinterDevice(): UsbDevice? {
        val devices = usbManager.deviceList.values.toList()

        if (devices.isEmpty()) return null

        // Prefers the first device that has any OUT endpoint. Otherwise it falls back to the first
        // device of all, which then fails at findPrinterInterface.
        return devices.firstOrNull { device ->
            var foundOutputEndpoint = false

            for (interfaceIndex in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(interfaceIndex)

                for (endpointIndex in 0 until usbInterface.endpointCount) {
                    val endpoint = usbInterface.getEndpoint(endpointIndex)

                    if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                        foundOutputEndpoint = true
                    }
                }
            }

            foundOutputEndpoint
        } ?: devices.firstOrNull()
    }

    /**
     * Returns the first interface with an OUT endpoint. findOutputEndpoint then picks that same
     * endpoint within it.
     */
    private fun findPrinterInterface(device: UsbDevice): UsbInterface? {
        for (interfaceIndex in 0 until device.interfaceCount) {
            val usbInterface = device.getInterface(interfaceIndex)

            for (endpointIndex in 0 until usbInterface.endpointCount) {
                val endpoint = usbInterface.getEndpoint(endpointIndex)

                if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                    return usbInterface
                }
            }
        }

        return null
    }

    private fun findOutputEndpoint(usbInterface: UsbInterface): UsbEndpoint? {
        for (endpointIndex in 0 until usbInterface.endpointCount) {
            val endpoint = usbInterface.getEndpoint(endpointIndex)

            if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
                return endpoint
            }
        }

        return null
    }

    private fun requestPermission(device: UsbDevice) {
        // The result arrives as a broadcast with ACTION_USB_PERMISSION, and nothing in this class
        // receives it.
        val intent = PendingIntent.getBroadcast(
            context,
            0,
            Intent(ACTION_USB_PERMISSION),
            PendingIntent.FLAG_IMMUTABLE
        )

        usbManager.requestPermission(device, intent)
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "mx.com.calnolio.android.USB_PERMISSION"
        private const val TIMEOUT = 8000
        private const val CHUNK_SIZE = 4096
    }
}
