/*
 * Collects timing and connection details for an upload call through OkHttp's event callbacks and
 * reports them as one summary line when the call ends or fails. The callbacks write into instance
 * fields and nothing resets them, so DNS, connect and TLS durations add up over every attempt this
 * listener sees. The body timing and the response wait reflect only the latest attempt. logUpload
 * formats everything for the supplied report function.
 */
package app.net

import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Handshake
import okhttp3.Protocol
import okhttp3.Response
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.UUID

class UploadTimingListener(
    private val report: (String) -> Unit
) : EventListener() {
    /**
     * An eight-character random tag that ties the report line to this listener instance.
     */
    private val uploadId = UUID.randomUUID().toString().take(8)
    private var callStartNanos = 0L
    private var dnsStartNanos = 0L
    private var connectStartNanos = 0L
    private var tlsStartNanos = 0L
    private var requestStartNanos = 0L
    private var requestBodyEndNanos = 0L
    private var dnsMs = 0L
    private var connectMs = 0L
    private var tlsMs = 0L
    /**
     * -1 means no request body finished writing, or no wait was measured, so the value stays -1
     * when none was recorded.
     */
    private var bodyWriteMs = -1L
    private var responseWaitMs = -1L
    private var bytesSent = 0L
    private var connectAttempts = 0
    private var bodyAttempts = 0
    private var statusCode = 0
    private var protocol = "unknown"
    private var proxy = "unknown"
    private var host = "unknown"
    private var reused = false
    private var storageRequestId = "none"

    override fun callStart(call: Call) {
        callStartNanos = System.nanoTime()
        host = call.request().url.host
    }

    override fun dnsStart(call: Call, domainName: String) {
        dnsStartNanos = System.nanoTime()
    }

    override fun dnsEnd(call: Call, domainName: String, inetAddressList: List<InetAddress>) {
        // Lookups add up: two resolutions of 12 ms and 30 ms give dnsMs = 42.
        dnsMs += (System.nanoTime() - dnsStartNanos) / 1_000_000
    }

    override fun connectStart(call: Call, inetSocketAddress: InetSocketAddress, proxy: Proxy) {
        connectStartNanos = System.nanoTime()
        connectAttempts++
    }

    override fun secureConnectStart(call: Call) {
        tlsStartNanos = System.nanoTime()
    }

    override fun secureConnectEnd(call: Call, handshake: Handshake?) {
        tlsMs += (System.nanoTime() - tlsStartNanos) / 1_000_000
    }

    override fun connectionAcquired(call: Call, connection: Connection) {
        protocol = connection.protocol().toString()
        proxy = connection.route().proxy.type().toString()
        // A pooled connection is acquired without any connectStart, so zero attempts means the
        // connection was reused.
        reused = connectAttempts == 0
    }

    override fun connectEnd(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?
    ) {
        // OkHttp does the TLS handshake between connectStart and connectEnd, so connectMs includes
        // the time also counted in tlsMs.
        connectMs += (System.nanoTime() - connectStartNanos) / 1_000_000
    }

    override fun connectFailed(
        call: Call,
        inetSocketAddress: InetSocketAddress,
        proxy: Proxy,
        protocol: Protocol?,
        ioe: IOException
    ) {
        // Failed attempts still add their elapsed time, so connectMs covers every try, not only
        // the successful one.
        connectMs += (System.nanoTime() - connectStartNanos) / 1_000_000
    }

    override fun requestBodyStart(call: Call) {
        requestStartNanos = System.nanoTime()
        // This is cleared so that, if this attempt's body never finishes, responseWaitMs is not
        // measured from an earlier attempt's end.
        requestBodyEndNanos = 0L
        bodyAttempts++
    }

    override fun requestBodyEnd(call: Call, byteCount: Long) {
        requestBodyEndNanos = System.nanoTime()
        bodyWriteMs = (requestBodyEndNanos - requestStartNanos) / 1_000_000
        bytesSent = byteCount
    }

    override fun responseHeadersEnd(call: Call, response: Response) {
        // With no request body written, the wait cannot be measured and responseWaitMs stays -1.
        if (requestBodyEndNanos != 0L) {
            responseWaitMs = (System.nanoTime() - requestBodyEndNanos) / 1_000_000
        }
        statusCode = response.code
        // The first header present wins. The value is cut to 128 characters, and any other
        // character becomes "_", so "a/b c" becomes "a_b_c".
        storageRequestId = (
            response.header("x-amz-request-id")
                ?: response.header("cf-ray")
                ?: "none"
            )
            .take(128)
            .replace(Regex("[^A-Za-z0-9._:-]"), "_")
    }

    override fun callFailed(call: Call, ioe: IOException) {
        logUpload(ioe.javaClass.simpleName)
    }

    override fun callEnd(call: Call) {
        logUpload("ok")
    }

    private fun logUpload(result: String) {
        // A call that completes with status 404 is reported as "http-404". A failed call reports
        // the exception's simple class name, such as "SocketTimeoutException".
        val finalResult = if (result == "ok" && statusCode >= 400) {
            "http-$statusCode"
        } else {
            result
        }
        // totalMs is measured from callStart up to when this line is built.
        report(
            "upload id=$uploadId result=$finalResult bytes=$bytesSent " +
                "connectMs=$connectMs bodyWriteMs=$bodyWriteMs responseWaitMs=$responseWaitMs " +
                "totalMs=${(System.nanoTime() - callStartNanos) / 1_000_000} host=$host " +
                "protocol=$protocol proxy=$proxy reused=$reused dnsMs=$dnsMs tlsMs=$tlsMs " +
                "connectAttempts=$connectAttempts bodyAttempts=$bodyAttempts status=$statusCode " +
                "storageRequestId=$storageRequestId"
        )
    }
}
