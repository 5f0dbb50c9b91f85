/*
 * Sends raw bytes to a network printer over a TCP socket, or only connects to check that the
 * printer can be reached. Both calls validate the host and port first.
 */
package mx.com.calnolio.android.printing

import java.net.InetSocketAddress
import java.net.Socket

class TcpPrinterClient {
    fun print(host: String, port: Int, bytes: ByteArray) {
        val cleanHost = host.trim()

        if (cleanHost.isBlank()) {
            throw IllegalArgumentException("IP vacía.")
        }

        if (port <= 0 || port > 65535) {
            throw IllegalArgumentException("Puerto TCP/IP inválido.")
        }

        if (bytes.isEmpty()) {
            throw IllegalArgumentException("No hay bytes para imprimir.")
        }

        // The connect waits up to 5 seconds. A timeout or a refusal propagates as an exception.
        // The socket closes after all bytes are written and flushed.
        Socket().use { socket ->
            socket.connect(
                InetSocketAddress(cleanHost, port),
                CONNECT_TIMEOUT_MS
            )

            socket.getOutputStream().use { output ->
                output.write(bytes)
                output.flush()
            }
        }
    }

    /**
     * Never returns false: a printer that cannot be reached surfaces as the exception thrown by
     * connect.
     */
    fun testConnection(host: String, port: Int): Boolean {
        val cleanHost = host.trim()

        if (cleanHost.isBlank()) {
            throw IllegalArgumentException("IP vacía.")
        }

        if (port <= 0 || port > 65535) {
            throw IllegalArgumentException("Puerto TCP/IP inválido.")
        }

        Socket().use { socket ->
            socket.connect(
                InetSocketAddress(cleanHost, port),
                CONNECT_TIMEOUT_MS
            )
        }

        return true
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5000
    }
}
