// Printer stand-ins for the tests (a printer is a device): a TCP listener on 127.0.0.1 that keeps
// what it receives, a USB printer device for Robolectric's UsbManager shadow, and a shadow of
// UsbDeviceConnection that keeps what bulkTransfer sends (the stock one blocks on 4,096-byte chunks).
package mx.com.calnolio.android

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

class TcpPrinterListener : AutoCloseable {
    private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
    private val received = CompletableFuture.supplyAsync { server.accept().use { it.getInputStream().readBytes() } }

    val port: Int get() = server.localPort

    fun received(): ByteArray = received.get(10, TimeUnit.SECONDS)

    override fun close() = server.close()
}

fun usbPrinter(): UsbDevice {
    val endpoint = UsbEndpoint(UsbConstants.USB_DIR_OUT or 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
    val printerInterface = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2)
    printerInterface.setEndpoints(arrayOf(endpoint))
    val configuration = UsbConfiguration(1, "printer", 0, 50)
    configuration.setInterfaces(arrayOf(printerInterface))
    return UsbDevice.Builder(
        "/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Demo", "Ticket", "1.0",
        arrayOf(configuration), "1", false, false, false, false, false
    ).build(object : IUsbSerialReader.Stub() {
        override fun getSerial(packageName: String?) = "1"
    })
}

@Implements(UsbDeviceConnection::class)
class RecordingUsbDeviceConnection : ShadowUsbDeviceConnection() {

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        sent.write(buffer, 0, length)
        return length
    }

    companion object {
        val sent = ByteArrayOutputStream()
    }
}
