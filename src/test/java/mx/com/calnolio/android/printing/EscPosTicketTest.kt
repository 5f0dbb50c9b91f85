/*
 * Checks the exact ESC/POS bytes AndroidPrinterService builds for the demo ticket and for a portal
 * payload, along with EscPosCommands' QR clamping and text sanitizing. It uses byte helpers that
 * PrintingJobsTest shares.
 */
package mx.com.calnolio.android.printing

import com.google.gson.Gson
import mx.com.calnolio.android.printing.model.PrintPayload
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EscPosTicketTest {

    private val service = AndroidPrinterService(RuntimeEnvironment.getApplication())

    @Test
    fun demoTicketCarriesStyledTextQrAndCut() {
        val ticket = service.buildDemoTicket()

        assertTrue(ticket.startsWith(bytes(0x1B, 0x40)))
        assertTrue(ticket.has(bytes(0x1B, 0x61, 0x01, 0x1B, 0x45, 0x01) + text("TIENDA DEMO\n") + bytes(0x1B, 0x45, 0x00)))
        // Rows are 48 columns wide: 10 + 32 + 6 for the item here, and 5 + 36 + 7 for the total
        // below.
        assertTrue(ticket.has(bytes(0x1B, 0x61, 0x00) + text("-".repeat(48) + "\nProducto A" + " ".repeat(32) + "\$50.00\n")))
        assertTrue(ticket.has(bytes(0x1B, 0x45, 0x01) + text("TOTAL" + " ".repeat(36) + "\$120.00\n") + bytes(0x1B, 0x45, 0x00)))
        assertTrue(ticket.has(qr(8, 49, "https://tickets.example")))
        assertTrue(ticket.endsWith(bytes(0x0A, 0x0A, 0x0A, 0x1D, 0x56, 0x01)))
    }

    @Test
    fun payloadTicketFollowsTheCodeOrder() {
        val payload = Gson().fromJson(
            """{"textBeforeQr":"Mesa 4 – Señor\r\nTotal","qrs":[{"text":"FAC-1","size":6,"ecc":50,"caption":"Factura"}],
               "textAfterQr":"Gracias","cut":true,"openDrawer":true}""",
            PrintPayload::class.java
        )
        // Print-area setup. Its last two bytes, low byte first, give 0x0240 = 576 dots.
        val area = bytes(0x1D, 0x4C, 0x00, 0x00, 0x1D, 0x57, 0x40, 0x02)
        val left = bytes(0x1B, 0x61, 0x00)
        val center = bytes(0x1B, 0x61, 0x01)

        // The en dash becomes '-', CRLF becomes LF, and ñ stays one windows-1252 byte. After that
        // come the before-text, QR, caption, after-text, three line feeds, the drawer command and
        // the cut, in that order.
        val expected = bytes(0x1B, 0x40) + area + area + left + text("Mesa 4 - Señor\nTotal") + bytes(0x0A) +
            area + center + qr(6, 50, "FAC-1") + area + center + text("Factura") + bytes(0x0A) +
            area + left + area + center + text("Gracias") + bytes(0x0A) + left + bytes(0x0A, 0x0A, 0x0A) +
            bytes(0x1B, 0x70, 0x00, 0x78, 0x78, 0x0A, 0x0A) + bytes(0x1D, 0x56, 0x01)

        assertArrayEquals(expected, service.buildTicketFromPayload(payload))
    }

    @Test
    fun qrSequenceClampsItsValuesAndTextIsSanitized() {
        // Size 40 is clamped down to 16 and ecc 7 is raised to 48; the QR data stays UTF-8.
        assertArrayEquals(qr(16, 48, "ñ"), EscPosCommands.qr("ñ", size = 40, ecc = 7))
        // Curly quotes become straight ones, en and em dashes become '-', and a lone CR becomes a
        // newline.
        assertEquals("\"Hola\" - '1' -\n", EscPosCommands.sanitizeText("\u201CHola\u201D \u2013 \u2018" + "1\u2019 \u2014\r"))
    }

    /**
     * Builds the expected QR command run. The length byte is data.size + 3 with a zero high byte,
     * so this helper only works for content up to 252 bytes.
     */
    private fun qr(size: Int, ecc: Int, content: String): ByteArray {
        val data = content.toByteArray(Charsets.UTF_8)
        return bytes(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00) +
            bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, size) +
            bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, ecc) +
            bytes(0x1D, 0x28, 0x6B, data.size + 3, 0x00, 0x31, 0x50, 0x30) + data +
            bytes(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30, 0x0A)
    }
}

fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

/**
 * Ticket text is expected in windows-1252, which uses one byte per character.
 */
fun text(value: String): ByteArray = value.toByteArray(charset("windows-1252"))

/**
 * Scans every offset. A part longer than the array gives an empty range, so the result is false.
 */
fun ByteArray.has(part: ByteArray): Boolean = (0..size - part.size).any { copyOfRange(it, it + part.size).contentEquals(part) }

fun ByteArray.startsWith(part: ByteArray) = size >= part.size && copyOfRange(0, part.size).contentEquals(part)

fun ByteArray.endsWith(part: ByteArray) = size >= part.size && copyOfRange(size - part.size, size).contentEquals(part)
