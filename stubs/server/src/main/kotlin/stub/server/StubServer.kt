// Stand-in for the company's server (the core and company hosts of the portal's REST API and the SignalR chat hub),
// served over TLS on 127.0.0.1:443 for the app's runs and tests.
package stub.server

import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

/**
 * In a test: `val server = StubServer().start()`, run the app with the hosts file and trust store (see [hostsFile], [trustStore]),
 * read SMS codes with [lastSmsCode], act as another user with [tokenFor] (send `Authorization: OAuth <token>`), `server.shutdown()`.
 */
class StubServer(seedJson: String = StubServer::class.java.getResource("/stub/server/seed.json")!!.readText(),
                 private val address: String = "127.0.0.1", private val port: Int = 443) {
    val db = Db(seedJson)
    val hub = Hub(db)
    var verbose = false
    private val server = MockWebServer()
    private val router = Router().apply { auth(); social(); groups(); chat(hub); hub.routes(this) }

    /** Every host name the app uses: the fixed core hosts of NetworkSettings and the seed's company and chat hosts. */
    val hosts: List<String> = FIXED_HOSTS + db.companies.flatMap { listOf(it.host, it.apiHost) }.filter { it.isNotEmpty() }.distinct()
    val trustStore: File = System.getProperty("javax.net.ssl.trustStore")?.let(::File) ?: File(targetDir(), "truststore.p12")
    val hostsFile: File = System.getProperty("jdk.net.hosts.file")?.let(::File) ?: File(targetDir().parentFile, "hosts")
    val baseUrl get() = db.companies.first().base
    val apiUrl get() = db.companies.first().api

    fun start(): StubServer {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        val pass = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val (root, leaf) = certificates()
        // JKS keeps trusted certificates unencrypted, so the store also loads without -Djavax.net.ssl.trustStorePassword
        // (the JDK reads JKS under either store type).
        KeyStore.getInstance("JKS").apply {
            load(null, pass)
            setCertificateEntry("stub-server-ca", root.certificate)
            trustStore.parentFile?.mkdirs()
            // Replaced in one move: other JVMs may be reading it
            val tmp = File.createTempFile("truststore", ".tmp", trustStore.absoluteFile.parentFile)
            tmp.outputStream().use { store(it, pass) }
            Files.move(tmp.toPath(), trustStore.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        }
        if (System.getProperty("jdk.net.hosts.file") != null && !hostsFile.exists()) hostsFile.apply { parentFile?.mkdirs() }.writeText(HOSTS_HEADER + hosts.joinToString("") { "$address $it\n" })
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                server.takeRequest(0, TimeUnit.MILLISECONDS)
                val r = synchronized(db) {
                    try {
                        val c = Call(request, db)
                        if (c.route.contains("logs.send")) {
                            db.logs += listOfNotNull(c.p("priority"), c.p("tag"), c.p("date"), c.p("message")).joinToString(" ")
                            Router.answer(null)
                        } else router.dispatch(c)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Router.error(Fail("server_error", e.toString(), 500))
                    }
                }
                if (verbose) println("${request.method} https://${request.getHeader("Host")}${request.path} -> ${r.status.substringAfter(' ')}")
                return r
            }
        }
        server.start(InetAddress.getByName(address), port)
        return this
    }

    fun shutdown() { hub.stop(); server.shutdown() }

    /** The last code "sent by SMS" to a phone number (any format; only its digits count). */
    fun lastSmsCode(phone: String): String? = synchronized(db) { db.lastCodes[phone(phone)] }
    /** The last letter "sent" to an e-mail address (password restore). */
    fun lastMail(email: String): String? = synchronized(db) { db.mails[email.lowercase()] }
    /** A session token for a user given by login, phone or id, as if that user had signed in. */
    fun tokenFor(user: String): String = synchronized(db) {
        db.companies.firstNotNullOfOrNull { c -> c.users.firstOrNull { it.login.equals(user, true) || it.phone == phone(user) || it.id.toString() == user }?.let { c to it } }
            ?.let { (c, u) -> db.token(c, u.id) } ?: error("no user $user")
    }

    /**
     * The CA and server certificates, kept beside the trust store so that later runs and JVMs trust the same CA. Servers on
     * other addresses keep that CA and get a server certificate of their own (several JVMs share the trust store).
     */
    private fun certificates(): Pair<HeldCertificate, HeldCertificate> {
        val pem = File(trustStore.path + ".keys.pem")
        val valid = { c: HeldCertificate -> c.certificate.notAfter.time > System.currentTimeMillis() + 86400000L }
        val stored = runCatching { pem.readText().split("#leaf\n").map { HeldCertificate.decode(it) } }.getOrNull()?.takeIf { valid(it[0]) }
        stored?.get(1)?.takeIf { l -> valid(l) && l.certificate.subjectAlternativeNames.orEmpty().map { it[1].toString() }.containsAll(hosts + address) }
            ?.let { return stored[0] to it }
        val root = stored?.get(0) ?: HeldCertificate.Builder().certificateAuthority(0).commonName("Stub company server CA").duration(3650, TimeUnit.DAYS).build()
        val leaf = HeldCertificate.Builder().signedBy(root).commonName(hosts.first()).duration(3650, TimeUnit.DAYS)
            .apply { (hosts + address).forEach { addSubjectAlternativeName(it) } }.build()
        if (stored == null) {
            pem.parentFile?.mkdirs()
            pem.writeText(root.certificatePem() + root.privateKeyPkcs8Pem() + "#leaf\n" + leaf.certificatePem() + leaf.privateKeyPkcs8Pem())
        }
        return root to leaf
    }

    companion object {
        const val HOSTS_HEADER = "# Stand-in for the company's server: its host names on loopback (-Djdk.net.hosts.file)\n"
        val FIXED_HOSTS = listOf("core.portal.example", "demo.portal.example", "stage.example", "client-a.example", "client-b.portal.example",
            "client-c.example", "client-d.example", "localhost")

        private fun targetDir(): File = runCatching { File(StubServer::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
            ?.takeIf { it.isDirectory && it.name == "classes" }?.parentFile ?: File("stubs/server/target")

        @JvmStatic
        fun main(args: Array<String>) {
            val s = StubServer(args.firstOrNull()?.let { File(it).readText() } ?: StubServer::class.java.getResource("/stub/server/seed.json")!!.readText())
            s.verbose = true
            s.hub.verbose = true
            s.start()
            Runtime.getRuntime().addShutdownHook(Thread { s.shutdown() })
            println("Stand-in for the company's server: https://${s.address}:${s.port}")
            println("Hosts: ${s.hosts.joinToString()} (hosts file ${s.hostsFile.absolutePath})")
            println("Trust store: ${s.trustStore.absolutePath}")
            s.db.companies.forEach { c ->
                println("${c.title}: base ${c.base}, api ${c.api}, hub https://${c.apiHost}/hub/chat")
                c.users.filter { it.active }.forEach { println("  ${it.fullName}: ${it.login.ifEmpty { "-" }} / ${it.password.ifEmpty { "-" }}, ${it.phone}${if (!it.registered) " (не зарегистрирован)" else ""}") }
            }
            println("SMS codes and letters are printed below as [SMS] and [MAIL] lines.")
            Thread.currentThread().join()
        }
    }
}
