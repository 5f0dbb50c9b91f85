/*
 * Produces raw ESC/POS command bytes for init, line feeds, alignment, bold, partial cut, drawer
 * pulses, left margin, print-area width, QR codes and text. Every function returns a new
 * ByteArray, and callers concatenate them in the order the printer should run them. Text is
 * encoded in windows-1252 after curly quotes and long dashes are turned into ASCII, while QR
 * content is encoded in UTF-8.
 */
package mx.com.calnolio.android.printing

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

object EscPosCommands {
    /**
     * Characters that windows-1252 cannot represent are replaced by the charset's replacement byte
     * when String.toByteArray encodes them.
     */
    private val TEXT_CHARSET: Charset = Charset.forName("windows-1252")

    fun init(): ByteArray {
        return byteArrayOf(
            0x1B, 0x40
        )
    }

    fun lf(lines: Int = 1): ByteArray {
        // The count is raised to at least 1, so lf(0) still emits one line feed. This is why
        // callers check for a count above zero first.
        val safeLines = lines.coerceAtLeast(1)

        val out = ByteArray(safeLines)
        for (i in out.indices) {
            out[i] = 0x0A
        }

        return out
    }

    fun alignLeft(): ByteArray {
        return byteArrayOf(0x1B, 0x61, 0x00)
    }

    fun alignCenter(): ByteArray {
        return byteArrayOf(0x1B, 0x61, 0x01)
    }

    fun bold(on: Boolean): ByteArray {
        return byteArrayOf(0x1B, 0x45, if (on) 0x01 else 0x00)
    }

    fun cutPartial(): ByteArray {
        return byteArrayOf(0x1D, 0x56, 0x01)
    }

    /**
     * Pulso de cajón
     * m: 0 -> pin 2
     * m: 1 -> pin 5
     */
    fun drawerPulse(
        m: Int = 0,
        t1: Int = 120,
        t2: Int = 120
    ): ByteArray {
        // Each parameter keeps only its low 8 bits when converted with toByte.
        return byteArrayOf(
            0x1B, 0x70, m.toByte(), t1.toByte(), t2.toByte()
        )
    }

    fun openDrawerSequence(
        drawerPin: Int = 0
    ): ByteArray {
        val out = ByteArrayOutputStream()

        // Only pin value 1 selects m = 1. Every other value, including 2, sends m = 0.
        if (drawerPin == 1) {
            out.write(
                drawerPulse(
                    m = 1,
                    t1 = 120,
                    t2 = 120
                )
            )
        } else {
            out.write(
                drawerPulse(
                    m = 0,
                    t1 = 120,
                    t2 = 120
                )
            )
        }

        // A line feed is appended here, in addition to the one callers write after the sequence.
        out.write(lf(1))
        return out.toByteArray()
    }

    /**
     * Margen izquierdo: GS L
     */
    fun setLeftMargin(dots: Int): ByteArray {
        val safeDots = dots.coerceAtLeast(0)

        val nL = (safeDots and 0xFF).toByte()
        // Dots are sent little-endian in two bytes, so 300 (0x12C) becomes nL 0x2C and nH 0x01.
        val nH = ((safeDots shr 8) and 0xFF).toByte()

        return byteArrayOf(
            0x1D, 0x4C, nL, nH
        )
    }

    /**
     * Ancho área imprimible: GS W
     */
    fun setPrintAreaWidth(dots: Int): ByteArray {
        // The width is at least 1 dot and uses the same low/high byte split as the left margin.
        val safeDots = dots.coerceAtLeast(1)

        val nL = (safeDots and 0xFF).toByte()
        val nH = ((safeDots shr 8) and 0xFF).toByte()

        return byteArrayOf(
            0x1D, 0x57, nL, nH
        )
    }

    /**
     * GS ( k ... QR
     */
    fun qr(
        content: String,
        size: Int = 8,
        ecc: Int = 49
    ): ByteArray {
        val out = ByteArrayOutputStream()

        // QR data is encoded in UTF-8, unlike text(), which uses windows-1252.
        val data = content.toByteArray(Charsets.UTF_8)

        val safeSize = size.coerceIn(1, 16)
        val safeEcc = ecc.coerceIn(48, 51)

        out.write(
            byteArrayOf(0x1D, 0x28, 0x6B, 0x04, 0x00, 0x31, 0x41, 0x32, 0x00)
        )

        out.write(
            byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x43, safeSize.toByte())
        )

        out.write(
            byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x45, safeEcc.toByte())
        )

        // The length counts the data plus the three bytes 0x31 0x50 0x30 that follow pL and pH.
        // For example, 10 bytes of content give len 13, so pL is 0x0D and pH is 0x00.
        val len = data.size + 3

        val pL = (len and 0xFF).toByte()
        val pH = ((len shr 8) and 0xFF).toByte()

        out.write(
            byteArrayOf(
                0x1D, 0x28, 0x6B, pL, pH, 0x31, 0x50, 0x30
            )
        )

        out.write(data)

        // The store command comes first, then this print command, and the line feed after it
        // advances past the code.
        out.write(
            byteArrayOf(0x1D, 0x28, 0x6B, 0x03, 0x00, 0x31, 0x51, 0x30)
        )

        out.write(0x0A)

        return out.toByteArray()
    }

    fun text(value: String): ByteArray {
        return sanitizeText(value).toByteArray(TEXT_CHARSET)
    }

    /**
     * CRLF is converted before lone CR so one line break does not become two. Curly quotes and
     * dashes are changed to ASCII before encoding.
     */
    fun sanitizeText(input: String): String {
        return input
            .replace("\r\n", "\n")
            .replace("\r", "\n")
            .replace("\u201C", "\"")
            .replace("\u201D", "\"")
            .replace("\u2018", "'")
            .replace("\u2019", "'")
            .replace("\u2013", "-")
            .replace("\u2014", "-")
    }
}
