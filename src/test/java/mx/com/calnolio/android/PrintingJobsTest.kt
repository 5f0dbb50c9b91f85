/*
 * Robolectric tests that drive printing through MainActivity's buttons and JavaScript bridge and
 * check the bytes that reach a printer. TCP jobs go to a TcpPrinterListener on a loopback port,
 * and USB jobs go to the RecordingUsbDeviceConnection shadow. Results are read from the log panel
 * and from the JSON strings the bridge returns.
 */
package mx.com.calnolio.android

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.webkit.WebView
import android.widget.Button
import com.google.gson.Gson
import java.net.InetAddress
import java.net.ServerSocket
import mx.com.calnolio.android.bridge.AndroidBridge
import mx.com.calnolio.android.printing.bytes
import mx.com.calnolio.android.printing.has
import mx.com.calnolio.android.printing.startsWith
import mx.com.calnolio.android.printing.text
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Config swaps in the recording shadow, so bulkTransfer writes land in
 * RecordingUsbDeviceConnection.sent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbDeviceConnection::class])
class PrintingJobsTest {

    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Each test gets a fresh listener that accepts a single connection. received() waits up to 10
     * seconds for that connection to close and then returns all its bytes.
     */
    private val listener = TcpPrinterListener()

    private fun log() = log(activity)

    private fun click(id: Int) = activity.findViewById<Button>(id).performClick()

    private fun bridge(name: String) =
        shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface(name) as AndroidBridge

    /**
     * With null no USB device is registered, with false a device is registered without permission,
     * and with true it is registered with permission. The form is also set to USB and 80 mm.
     */
    private fun useUsb(permitted: Boolean?) {
        fill(activity, mode = 1, paper = 0, ip = "", port = "9100", cut = true, drawer = false)
        if (permitted != null) {
            shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(usbPrinter(), permitted)
        }
        // sent lives in a companion object, so it is cleared here to hold only the next job's
        // bytes.
        RecordingUsbDeviceConnection.sent.reset()
    }

    @Test
    fun testTcpConnectsToTheListener() {
        fill(activity, mode = 0, paper = 0, ip = "127.0.0.1", port = "${listener.port}", cut = true, drawer = false)
        click(R.id.btnTestTcp)

        assertTrue(log(), log().contains("Conexión TCP exitosa a 127.0.0.1:${listener.port}"))
        // A connection test sends nothing, so the listener sees the socket open and close with
        // zero bytes.
        assertEquals(0, listener.received().size)
    }

    @Test
    fun testTcpRefusesUsbModeAndBlankIp() {
        fill(activity, mode = 1, paper = 0, ip = "127.0.0.1", port = "${listener.port}", cut = true, drawer = false)
        click(R.id.btnTestTcp)
        // USB mode cancels the test even though the address and port are valid; a blank IP in TCP
        // mode gives a separate error.
        assertTrue(log(), log().contains("Prueba TCP cancelada: el modo actual es USB."))

        fill(activity, mode = 0, paper = 0, ip = " ", port = "${listener.port}", cut = true, drawer = false)
        click(R.id.btnTestTcp)
        assertTrue(log(), log().contains("No se pudo conectar por TCP: IP vacía."))
    }

    @Test
    fun demoTicketReachesTheTcpAndUsbPrinters() {
        fill(activity, mode = 0, paper = 0, ip = "127.0.0.1", port = "${listener.port}", cut = true, drawer = false)
        click(R.id.btnTestPrint)
        val ticket = listener.received()

        assertTrue(ticket.startsWith(bytes(0x1B, 0x40)) && ticket.has(text("TIENDA DEMO")) && ticket.has(text("Producto A")))
        assertTrue(log(), log().contains("Ticket de prueba enviado correctamente."))

        useUsb(permitted = true)
        click(R.id.btnTestPrint)
        // The same settings over USB must send exactly the bytes the TCP printer received.
        assertArrayEquals(ticket, RecordingUsbDeviceConnection.sent.toByteArray())
    }

    @Test
    fun demoTicketOverUsbReportsMissingDeviceAndAsksPermission() {
        useUsb(permitted = null)
        click(R.id.btnTestPrint)
        assertTrue(log(), log().contains("Error al imprimir prueba: No se encontró ninguna impresora USB conectada."))

        useUsb(permitted = false)
        click(R.id.btnTestPrint)
        assertTrue(log(), log().contains("Error al imprimir prueba: Android necesita permiso para usar la impresora USB."))
        // FLAG_NO_CREATE returns only an existing PendingIntent, so a non-null result proves the
        // activity created a broadcast with this action and request code 0.
        val request = Intent("mx.com.calnolio.android.USB_PERMISSION")
        assertNotNull(PendingIntent.getBroadcast(activity, 0, request, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE))
        assertEquals(0, RecordingUsbDeviceConnection.sent.size())
    }

    @Test
    fun bridgePrintsThePortalPayloadUnderBothNames() {
        fill(activity, mode = 0, paper = 0, ip = "127.0.0.1", port = "${listener.port}", cut = true, drawer = false)
        val answer = Gson().fromJson(bridge("AndroidBridge").printTicket("""{"textBeforeQr":"Mesa 4"}"""), Map::class.java)

        assertEquals(true, answer["ok"])
        assertTrue(listener.received().has(text("Mesa 4")))

        // The first listener has already used its one connection, so the second print needs a new
        // listener on another port.
        TcpPrinterListener().use { second ->
            fill(activity, mode = 0, paper = 0, ip = "127.0.0.1", port = "${second.port}", cut = true, drawer = false)
            assertTrue(bridge("AndroidPrintBridge").print("""{"textAfterQr":"Gracias"}""").startsWith("""{"ok":true"""))
            assertTrue(second.received().has(text("Gracias")))
        }
        assertTrue(log(), log().contains("Llamada recibida desde AndroidPrintBridge.print().") && log().contains("Ticket enviado a impresión correctamente."))
    }

    @Test
    fun bridgeAnswersErrorsInsteadOfThrowing() {
        // Takes a free loopback port and closes its server at once, so the print connection to it
        // fails.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        fill(activity, mode = 0, paper = 0, ip = "127.0.0.1", port = "$closedPort", cut = true, drawer = false)
        val bridge = bridge("AndroidBridge")

        assertEquals("""{"ok":false,"message":"No se recibió payload de impresión."}""", bridge.printTicket(" "))
        assertEquals("""{"ok":false,"message":"No se pudo interpretar el payload de impresión."}""", bridge.printTicket("null"))
        // The refusal message comes from the failure, so it is only compared with the log line.
        val refused = Gson().fromJson(bridge.printTicket("""{"textBeforeQr":"Mesa 4"}"""), Map::class.java)
        assertEquals(false, refused["ok"])
        assertTrue(log(), log().contains("Error AndroidBridge: ${refused["message"]}"))
    }

    /**
     * Native graphics mode is needed to decode the PNGs and read real pixels from them.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun bridgeRastersLogoAndQrImageToThePaperWidth() {
        fill(activity, mode = 0, paper = 0, ip = "127.0.0.1", port = "${listener.port}", cut = true, drawer = false)
        // The logo is sent as a data URI and the QR image as bare base64 aligned left.
        val payload = """{"logo":"data:image/png;base64,$BLACK_100X50","qrs":[{"image":"$SQUARE_IN_MARGIN","align":"left"}]}"""

        assertTrue(bridge("AndroidBridge").printTicket(payload).startsWith("""{"ok":true"""))
        val ticket = listener.received()

        // This header gives 72 bytes a row and 50 rows. Row 0 holds 100 black dots, and on row 49
        // the dots run from x 238 to 337; since (576 − 100) / 2 = 238, the logo is centered.
        val logo = raster(ticket, bytes(0x1D, 0x76, 0x30, 0x00, 72, 0, 50, 0))
        assertEquals(100, logo.blackDots(row = 0))
        assertTrue(logo.isBlack(row = 49, x = 238) && !logo.isBlack(row = 49, x = 237) && logo.isBlack(row = 49, x = 337))

        // The QR raster is 220 rows high. Row 10 is white and row 11 has 198 black dots, and x 11
        // and x 208 are black on row 208 but not on row 209, so the image sits at the left.
        val qr = raster(ticket, bytes(0x1D, 0x76, 0x30, 0x00, 72, 0, 220, 0))
        assertEquals(0, qr.blackDots(row = 10))
        assertEquals(198, qr.blackDots(row = 11))
        assertTrue(qr.isBlack(row = 208, x = 11) && qr.isBlack(row = 208, x = 208) && !qr.isBlack(row = 209, x = 11))
    }

    /** The rows of the GS v 0 image whose header is given, 72 bytes (576 dots) a row. */
    private fun raster(ticket: ByteArray, header: ByteArray): List<ByteArray> {
        // Starts just after the first match of the header. first() throws if the header is absent,
        // which fails the test.
        val start = (0..ticket.size - header.size).first { ticket.copyOfRange(it, it + header.size).contentEquals(header) } + header.size
        // The height is the little-endian pair at header bytes 6 and 7; for example, 50 and 0 give
        // 50 + 0 × 256 = 50 rows.
        val height = (header[6].toInt() and 0xFF) + (header[7].toInt() shl 8)
        return (0 until height).map { ticket.copyOfRange(start + it * 72, start + it * 72 + 72) }
    }

    private fun List<ByteArray>.blackDots(row: Int) = this[row].sumOf { Integer.bitCount(it.toInt() and 0xFF) }

    /**
     * Dot x lives in byte x / 8, with the most significant bit first. For example, x 238 is byte
     * 29 with mask 0x80 shr 6 = 0x02.
     */
    private fun List<ByteArray>.isBlack(row: Int, x: Int) = this[row][x / 8].toInt() and (0x80 shr (x % 8)) != 0

    private companion object {
        const val BLACK_100X50 = "iVBORw0KGgoAAAANSUhEUgAAAGQAAAAyCAAAAACPXiFiAAAAHElEQVR42u3BMQEAAADCoPVPbQ0PoAAAAACAPwMTugABG+B/VQAAAABJRU5ErkJggg=="
        const val SQUARE_IN_MARGIN = "iVBORw0KGgoAAAANSUhEUgAAAB4AAAAeCAAAAAAeW/F+AAAAHElEQVR42mP4jxcwjEoTkGaAg1Fp4qVHExPR0gDLSx0OcQplDwAAAABJRU5ErkJggg=="
    }
}
