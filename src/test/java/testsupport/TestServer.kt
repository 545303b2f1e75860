package testsupport

import stubserver.StubServer

/** One stand-in server for the whole test JVM; the app is pointed at it before its classes load. */
object TestServer {
    const val INVITE_CODE = "INVITE-2026"

    val server: StubServer = StubServer(INVITE_CODE).start().also {
        System.setProperty("api.base.url", it.baseUrl())
    }
}
