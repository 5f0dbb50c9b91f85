/*
 * Gives a WebView page two JavaScript-callable entry points that take a JSON print payload and
 * return a JSON string with ok and message. printTicket parses the payload with Gson and reads the
 * current printer config through getConfig on each call. If simulation is on, it logs the payload
 * details and reports success without printing; otherwise it passes payload and config to the
 * printer service. Any Exception thrown along the way becomes an error response, so the page gets
 * a result rather than an error.
 */
package mx.com.calnolio.android.bridge

import android.webkit.JavascriptInterface
import com.google.gson.Gson
import mx.com.calnolio.android.config.PrinterConfig
import mx.com.calnolio.android.printing.AndroidPrinterService
import mx.com.calnolio.android.printing.model.PrintPayload

class AndroidBridge(
    private val printerService: AndroidPrinterService,
    private val getConfig: () -> PrinterConfig,
    private val onLog: (String) -> Unit = {}
) {
    private val gson = Gson()
    // Counts every printTicket call for the logs, including calls later rejected as blank or
    // invalid, and is never reset.
    private var printAttemptCounter = 0

    @JavascriptInterface
    fun print(payloadJson: String): String {
        onLog("Llamada recibida desde AndroidPrintBridge.print().")
        return printTicket(payloadJson)
    }

    @JavascriptInterface
    fun printTicket(payloadJson: String): String {
        return try {
            printAttemptCounter++

            onLog("Intento AndroidBridge #$printAttemptCounter")

            // The counter is already incremented here, so a blank call still uses up an attempt
            // number.
            if (payloadJson.isBlank()) {
                return errorResponse("No se recibió payload de impresión.")
            }

            onLog("Payload recibido desde React.")
            onLog("Longitud payload: ${payloadJson.length} caracteres.")

            // Gson returns null when the text is the JSON literal null; malformed text throws
            // instead and ends in the catch block.
            val payload = gson.fromJson(
                payloadJson,
                PrintPayload::class.java
            ) ?: return errorResponse("No se pudo interpretar el payload de impresión.")

            onLog("Payload parseado correctamente.")
            onLog("Transporte payload: ${payload.transport}")
            onLog("Papel payload: ${payload.paper.size} mm")
            onLog("Ticket: ${payload.meta?.ticketFolio ?: "sin folio"}")

            // Config is read on each call, so settings saved between prints apply to the next
            // ticket.
            val config = getConfig()

            onLog("Configuración local cargada.")
            onLog("Modo local: ${config.modeCode()}")
            onLog("Papel local: ${config.paperSizeMm()} mm")
            onLog("TCP local: ${config.tcpHost}:${config.tcpPort}")
            onLog("Corte local: ${config.cut}")
            onLog("Cajón local: ${config.openDrawer}")

            // Simulation is checked after parsing, so bad payloads are still rejected, but the
            // printer service is never reached.
            if (config.simulatePrint) {
                onLog("Modo simulación activo.")
                onLog("Ticket recibido: ${payload.meta?.ticketFolio ?: "sin folio"}")
                onLog("Venta: ${payload.meta?.saleId ?: "sin venta"}")
                onLog("Orden: ${payload.meta?.orderId ?: "sin orden"}")
                onLog("Sucursal: ${payload.meta?.branchId ?: "sin sucursal"}")
                onLog("Transporte payload: ${payload.transport}")
                onLog("Papel payload: ${payload.paper.size} mm")
                onLog("Chars por línea: ${payload.paper.charsPerLine}")
                onLog("QRs recibidos: ${payload.qrs.size}")
                onLog("Modo local seleccionado: ${config.modeCode()}")

                return successResponse("Simulación correcta. Payload recibido sin imprimir.")
            }

            printerService.printPayload(payload, config)

            onLog("Ticket enviado a impresión correctamente.")

            successResponse("Ticket enviado a impresión correctamente.")
        } catch (e: Exception) {
            // Exceptions without a message still give the page a readable error text.
            errorResponse(e.message ?: "Error desconocido al imprimir.")
        }
    }

    private fun successResponse(message: String): String {
        // Produces, for example, {"ok":true,"message":"Simulación correcta..."}, the same shape as
        // errors but with ok set to true.
        return gson.toJson(
            mapOf(
                "ok" to true,
                "message" to message
            )
        )
    }

    private fun errorResponse(message: String): String {
        // Only errors are logged here; success messages are logged by the caller where needed.
        onLog("Error AndroidBridge: $message")

        return gson.toJson(
            mapOf(
                "ok" to false,
                "message" to message
            )
        )
    }
}
