/*
 * Builds ESC/POS byte tickets for a receipt printer and sends them over TCP or USB.
 * buildTicketFromPayload writes everything into one ByteArrayOutputStream in this order: an
 * optional logo, the text before the QR section, either a list of QR blocks or a single fallback
 * QR, the text after it, then a feed, an optional drawer pulse and a partial cut. buildDemoTicket
 * builds a fixed sample ticket the same way. printPayload and printDemoTicket first build the
 * whole byte array, then pass it to the client selected by config.mode. Before each aligned
 * section the code rewrites left margin 0 and the full print-area width, so every section starts
 * from the same layout.
 */
package mx.com.calnolio.android.printing

import android.content.Context

import java.io.ByteArrayOutputStream

import mx.com.calnolio.android.config.PrinterConfig
import mx.com.calnolio.android.config.PrinterMode
import mx.com.calnolio.android.printing.model.PrintPayload

/**
 * Holds one TCP client and one USB client for the service's lifetime, and the USB client receives
 * the Context passed to the constructor.
 */
class AndroidPrinterService(context: Context) {

    private val tcpPrinterClient = TcpPrinterClient()
    private val usbPrinterClient = UsbPrinterClient(context)

    /**
     * When config is null, paper size, drawer and cut come from the payload alone. When config is
     * given, its values win. The result starts with init so the printer discards formatting left
     * over from earlier jobs.
     */
    fun buildTicketFromPayload(
        payload: PrintPayload,
        config: PrinterConfig? = null
    ): ByteArray {
        val out = ByteArrayOutputStream()

        // A paper size from config takes precedence over the payload. Any size other than 58 or 80
        // becomes 80, so 76 gives 80.
        val paperSize = normalizePaperSize(config?.paperSizeMm() ?: payload.paper.size)
        val paperWidthDots = EscPosImage.getPaperWidthDots(paperSize)
        val charsPerLine = normalizeCharsPerLine(payload.paper.charsPerLine, paperSize)

        // Init
        out.write(EscPosCommands.init())

        // Margen izquierdo + ancho efectivo
        out.write(EscPosCommands.setLeftMargin(0))
        out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))

        // Logo opcional
        if (!payload.logo.isNullOrBlank()) {
            // Only the exact word "center", in any letter case, centers the logo. A null value or
            // any other text aligns it left.
            val centerLogo = payload.logoAlign.equals("center", ignoreCase = true)
            // A width outside 64..1024 falls back to the default logo width for the paper size, so
            // 2000 gives the default.
            val logoMaxWidth = normalizeLogoMaxWidth(payload.logoMaxWidth, paperSize)

            val logoBytes = EscPosImage.buildImageFromBase64(
                base64Input = payload.logo ?: "",
                maxWidth = logoMaxWidth,
                center = centerLogo,
                paperWidthDots = paperWidthDots
            )

            // A null result means the logo could not be turned into image bytes. In that case the
            // whole logo section, including its line feed, is skipped.
            if (logoBytes != null) {

                out.write(EscPosCommands.setLeftMargin(0))
                out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))

                out.write(
                    if (centerLogo) {
                        EscPosCommands.alignCenter()
                    } else {
                        EscPosCommands.alignLeft()
                    }
                )

                out.write(logoBytes)
                out.write(EscPosCommands.lf(1))
            }
        }

        // Reset: alinear a izquierda
        out.write(EscPosCommands.setLeftMargin(0))
        out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))

        // Text before the QR section is always printed left aligned.
        out.write(EscPosCommands.alignLeft())

        if (!payload.textBeforeQr.isNullOrBlank()) {
            out.write(EscPosCommands.text(normalizeNewlines(payload.textBeforeQr)))
            out.write(EscPosCommands.lf(1))
        }

        val qrBlocks = payload.qrs

        // A non-empty qrs list takes precedence. The single qrText field is used only when the
        // list is empty.
        if (qrBlocks.isNotEmpty()) {
            qrBlocks.forEach { qr ->
                val hasImage = !qr.image.isNullOrBlank()
                val hasText = !qr.text.isNullOrBlank()

                // A block with neither an image nor text is skipped entirely, including its
                // caption and both gaps.
                if (!hasImage && !hasText) {
                    return@forEach
                }

                val qrAlignCenter = qr.align.equals("center", ignoreCase = true)

                out.write(EscPosCommands.setLeftMargin(0))
                out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))

                out.write(
                    if (qrAlignCenter) {
                        EscPosCommands.alignCenter()
                    } else {
                        EscPosCommands.alignLeft()
                    }
                )

                // This flag makes the text QR a fallback only, used when there is no image or the
                // image could not be converted.
                var imageWasPrinted = false

                if (hasImage) {
                    val qrImageSize = normalizeQrImageMaxWidth(qr.imageMaxWidth, paperSize)

                    val qrImageBytes = EscPosImage.buildQrImageFromBase64(
                        base64Input = qr.image ?: "",
                        targetSize = qrImageSize,
                        center = qrAlignCenter,
                        paperWidthDots = paperWidthDots
                    )

                    if (qrImageBytes != null) {

                        out.write(qrImageBytes)
                        imageWasPrinted = true
                    }
                }

                // For example, a block that has both an image and text, where the image conversion
                // returns null, gets a printer-generated QR built from the text.
                if (!imageWasPrinted && hasText) {
                    val qrSize = normalizeQrSize(qr.size)
                    val qrEcc = normalizeQrEcc(qr.ecc)

                    out.write(
                        EscPosCommands.qr(
                            content = qr.text,
                            size = qrSize,
                            ecc = qrEcc
                        )
                    )
                }

                // The gap before the caption defaults to 0 and is clamped to 0..5, so 9 becomes 5.
                val captionGapLines = normalizeGapLines(qr.captionGapLines, defaultValue = 0)

                if (captionGapLines > 0) {
                    out.write(EscPosCommands.lf(captionGapLines))
                }

                // Margin, width and alignment are sent again so the caption follows the block's
                // own alignment, whatever the image or QR bytes left behind.
                if (!qr.caption.isNullOrBlank()) {

                    out.write(EscPosCommands.setLeftMargin(0))
                    out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))

                    out.write(
                        if (qrAlignCenter) {
                            EscPosCommands.alignCenter()
                        } else {
                            EscPosCommands.alignLeft()
                        }
                    )

                    out.write(EscPosCommands.text(normalizeNewlines(qr.caption)))
                }

                // The gap after a block defaults to one line and uses the same 0..5 clamp.
                val gapLines = normalizeGapLines(qr.gapAfterLines, defaultValue = 1)

                if (gapLines > 0) {
                    out.write(EscPosCommands.lf(gapLines))
                }
            }

            // After the last block the layout is reset to left alignment, so the following text is
            // not centered by a block's setting.
            out.write(EscPosCommands.setLeftMargin(0))
            out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))
            out.write(EscPosCommands.alignLeft())
        } else if (!payload.qrText.isNullOrBlank()) {
            // When the payload omits size or ECC, 7 and 49 are used. Both values are then clamped.
            val qrSize = normalizeQrSize(payload.qrSize ?: 7)
            val qrEcc = normalizeQrEcc(payload.qrEcc ?: 49)

            out.write(EscPosCommands.setLeftMargin(0))
            out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))

            out.write(EscPosCommands.alignCenter())
            out.write(
                EscPosCommands.qr(
                    content = payload.qrText ?: "",
                    size = qrSize,
                    ecc = qrEcc
                )
            )
            out.write(EscPosCommands.lf(1))
            out.write(EscPosCommands.alignLeft())
        }

        // Text after the QR section is centered, and the alignment is returned to left afterwards.
        if (!payload.textAfterQr.isNullOrBlank()) {

            out.write(EscPosCommands.setLeftMargin(0))
            out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))
            out.write(EscPosCommands.alignCenter())
            out.write(EscPosCommands.text(normalizeNewlines(payload.textAfterQr)))
            out.write(EscPosCommands.lf(1))
            out.write(EscPosCommands.alignLeft())
        }

        // Avance y corte
        out.write(EscPosCommands.lf(3))

        // Each config value overrides the payload field, and the payload's fields are used when
        // config is null. The drawer pulse is sent before the cut, and both follow the three-line
        // feed.
        val finalOpenDrawer = config?.openDrawer ?: payload.openDrawer
        val finalDrawerPin = config?.drawerPin ?: payload.drawerPin
        val finalCut = config?.cut ?: payload.cut

        if (finalOpenDrawer) {
            out.write(EscPosCommands.openDrawerSequence(finalDrawerPin))
            out.write(EscPosCommands.lf(1))
        }

        if (finalCut) {
            out.write(EscPosCommands.cutPartial())
        }

        return out.toByteArray()
    }

    /**
     * Delegates to the TCP client using only the host and port from config.
     */
    fun testTcpConnection(config: PrinterConfig): Boolean {
        return tcpPrinterClient.testConnection(
            host = config.tcpHost,
            port = config.tcpPort
        )
    }



    /**
     * Config is required here, so its paper size, drawer and cut settings always override the
     * payload's.
     */
    fun printPayload(
        payload: PrintPayload,
        config: PrinterConfig
    ) {
        val bytes = buildTicketFromPayload(
            payload = payload,
            config = config
        )

        when (config.mode) {
            PrinterMode.Tcp -> {
                tcpPrinterClient.print(
                    host = config.tcpHost,
                    port = config.tcpPort,
                    bytes = bytes
                )
            }

            PrinterMode.Usb -> {
                usbPrinterClient.print(bytes)
            }
        }
    }

    /**
     * Builds the demo ticket from config settings alone and sends it through the same mode switch
     * as printPayload.
     */
    fun printDemoTicket(config: PrinterConfig) {
        val bytes = buildDemoTicket(
            paperSize = config.paperSizeMm(),
            cut = config.cut,
            openDrawer = config.openDrawer,
            drawerPin = config.drawerPin,
            qrText = config.qrText,
            logoBase64 = config.logoBase64
        )

        when (config.mode) {
            PrinterMode.Tcp -> {
                tcpPrinterClient.print(
                    host = config.tcpHost,
                    port = config.tcpPort,
                    bytes = bytes
                )
            }

            PrinterMode.Usb -> {
                usbPrinterClient.print(bytes)
            }
        }
    }

    fun buildDemoTicket(
        paperSize: Int = 80,
        cut: Boolean = true,
        openDrawer: Boolean = false,
        drawerPin: Int = 0,
        qrText: String? = "https://tickets.example",
        logoBase64: String? = null
    ): ByteArray {
        val normalizedPaperSize = normalizePaperSize(paperSize)
        // Column counts for the demo layout are 32 on 58 mm paper and 48 otherwise.
        val cols = if (normalizedPaperSize == 58) 32 else 48
        val paperWidthDots = EscPosImage.getPaperWidthDots(normalizedPaperSize)

        val out = ByteArrayOutputStream()

        out.write(EscPosCommands.init())

        out.write(EscPosCommands.setLeftMargin(0))
        out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))

        if (!logoBase64.isNullOrBlank()) {
            // The demo logo always uses the default width for the paper size and is always
            // centered.
            val demoLogoWidth = EscPosImage.getDefaultLogoMaxWidth(normalizedPaperSize)

            val logoBytes = EscPosImage.buildImageFromBase64(
                base64Input = logoBase64,
                maxWidth = demoLogoWidth,
                center = true,
                paperWidthDots = paperWidthDots
            )

            if (logoBytes != null) {
                out.write(EscPosCommands.setLeftMargin(0))
                out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))
                out.write(EscPosCommands.alignCenter())
                out.write(logoBytes)
                out.write(EscPosCommands.lf(1))
            }
        }

        out.write(EscPosCommands.setLeftMargin(0))
        out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))
        out.write(EscPosCommands.alignCenter())

        out.write(EscPosCommands.bold(true))
        out.write(EscPosCommands.text("TIENDA DEMO\n"))
        out.write(EscPosCommands.bold(false))
        out.write(EscPosCommands.text("TICKET DE PRUEBA\n"))
        out.write(EscPosCommands.lf(1))

        out.write(EscPosCommands.alignLeft())
        out.write(EscPosCommands.text(hr(cols)))

        // Each item line is padded by lineLR so the price sits at the right edge of the cols-wide
        // line.
        out.write(EscPosCommands.text(lineLR("Producto A", "\$50.00", cols)))
        out.write(EscPosCommands.text(lineLR("Producto B", "\$70.00", cols)))

        out.write(EscPosCommands.text(hr(cols)))

        out.write(EscPosCommands.bold(true))
        out.write(EscPosCommands.text(lineLR("TOTAL", "\$120.00", cols)))
        out.write(EscPosCommands.bold(false))
        out.write(EscPosCommands.lf(1))

        out.write(EscPosCommands.alignCenter())
        out.write(EscPosCommands.text("Gracias por su compra\n"))

        if (!qrText.isNullOrBlank()) {
            out.write(EscPosCommands.setLeftMargin(0))
            out.write(EscPosCommands.setPrintAreaWidth(paperWidthDots))
            out.write(EscPosCommands.alignCenter())

            out.write(EscPosCommands.lf(1))
            // The demo QR uses a fixed module size of 8 and ECC byte 49.
            out.write(EscPosCommands.qr(qrText, 8, 49))
            out.write(EscPosCommands.lf(1))
        }

        out.write(EscPosCommands.lf(3))

        if (openDrawer) {
            out.write(EscPosCommands.openDrawerSequence(drawerPin))
            out.write(EscPosCommands.lf(1))
        }

        if (cut) {
            out.write(EscPosCommands.cutPartial())
        }

        return out.toByteArray()
    }

    /**
     * CRLF is replaced first so it becomes one newline; a lone CR is converted afterwards.
     */
    private fun normalizeNewlines(input: String): String {
        return input
            .replace("\r\n", "\n")
            .replace("\r", "\n")
    }

    private fun normalizePaperSize(size: Int): Int {
        return when (size) {
            80 -> 80
            58 -> 58
            else -> 80
        }
    }

    /**
     * A value in 16..64 is kept. Otherwise the default is 32 for 58 mm paper and 48 for anything
     * else.
     */
    private fun normalizeCharsPerLine(charsPerLine: Int, paperSize: Int): Int {
        return if (charsPerLine in 16..64) {
            charsPerLine
        } else if (paperSize == 58) {
            32
        } else {
            48
        }
    }

    private fun normalizeQrSize(size: Int): Int {
        // 1..16 is the module-size range also enforced inside EscPosCommands.qr.
        return size.coerceIn(1, 16)
    }

    private fun normalizeQrEcc(ecc: Int): Int {
        // The value is clamped to 48..51, the range EscPosCommands.qr accepts for its
        // error-correction byte.
        return ecc.coerceIn(48, 51)
    }

    private fun normalizeLogoMaxWidth(logoMaxWidth: Int, paperSize: Int): Int {
        return if (logoMaxWidth in 64..1024) {
            logoMaxWidth
        } else {
            EscPosImage.getDefaultLogoMaxWidth(paperSize)
        }
    }

    /**
     * A null value gets a default of 190 for 58 mm paper or 220 otherwise. Values below 64 also
     * get that default, and values above the paper's dot width are cut down to that width.
     */
    private fun normalizeQrImageMaxWidth(
        imageMaxWidth: Int?,
        paperSize: Int
    ): Int {
        val paperWidthDots = EscPosImage.getPaperWidthDots(paperSize)

        val defaultWidth = if (paperSize == 58) {
            190
        } else {
            220
        }

        val value = imageMaxWidth ?: defaultWidth

        return if (value < 64) {
            defaultWidth
        } else if (value > paperWidthDots) {
            paperWidthDots
        } else {
            value
        }
    }

    private fun normalizeGapLines(
        lines: Int?,
        defaultValue: Int
    ): Int {
        // A null value takes defaultValue, and the result is then clamped to 0..5.
        return (lines ?: defaultValue).coerceIn(0, 5)
    }

    private fun hr(cols: Int): String {
        return "-".repeat(cols) + "\n"
    }

    /**
     * For example, with cols 32, "TOTAL" (5 characters) and "$120.00" (7 characters) get 20 spaces
     * between them. If both strings together leave fewer than one space, a single space is used
     * and the line can exceed cols.
     */
    private fun lineLR(left: String?, right: String?, cols: Int): String {
        val safeRight = right ?: ""
        val safeLeft = left ?: ""
        val space = cols - safeLeft.length - safeRight.length

        return if (space < 1) {
            "$safeLeft $safeRight\n"
        } else {
            safeLeft + " ".repeat(space) + safeRight + "\n"
        }
    }
}
