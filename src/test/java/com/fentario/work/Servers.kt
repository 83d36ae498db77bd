/*
 * Gives the download tests one RSA key, made by keytool on first use, that serves as the HTTPS
 * server's key, the trusted root for clients and the APK signer. serving runs a local HTTPS server
 * only while a block runs, and points HttpsURLConnection's default socket factory at it; signedApk
 * builds and signs a version 2 APK of this app.
 */
package com.fentario.work

import com.android.apksig.ApkSigner
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

/** The download side of the tests: one key for TLS and APK signing, a local HTTPS server, a signed APK. */
object Servers {
  private const val PASSWORD = "password"
  /**
   * The key lives in a temporary PKCS12 file; its certificate names both download hosts as subject
   * alternative names and is valid for two days.
   */
  private val store: KeyStore by lazy {
    val file = File(Files.createTempDirectory("keys").toFile(), "work.p12")
    run(
        "${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-alias", "work", "-keyalg", "RSA",
        "-dname", "CN=work", "-ext", "SAN=dns:updates.example,dns:updates.vendor.example",
        "-keystore", file.path, "-storepass", PASSWORD, "-validity", "2")
    KeyStore.getInstance(file, PASSWORD.toCharArray())
  }
  val certificate get() = store.getCertificate("work") as X509Certificate

  /**
   * Fails with IllegalStateException on a non-zero exit status; the tool's output goes to this
   * process's streams.
   */
  private fun run(vararg command: String) = check(ProcessBuilder(*command).inheritIO().start().waitFor() == 0)

  /** Serves every request on 127.0.0.1:443 with [handler] while [block] runs, trusted as the download hosts. */
  fun <T> serving(handler: (HttpExchange) -> Unit, block: () -> T): T {
    val tls = SSLContext.getInstance("TLS")
    tls.init(
        KeyManagerFactory.getInstance("SunX509").apply { init(store, PASSWORD.toCharArray()) }.keyManagers,
        TrustManagerFactory.getInstance("PKIX").apply { init(store) }.trustManagers,
        null)
    val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.createContext("/") { exchange ->
      try {
        handler(exchange)
      } finally {
        // Closed even when the handler throws, so a client does not wait on a half-sent response.
        exchange.close()
      }
    }
    server.start()
    // The previous default factory is put back in finally, and the server is stopped, even when
    // block throws.
    val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
    HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    try {
      return block()
    } finally {
      HttpsURLConnection.setDefaultSSLSocketFactory(previous)
      server.stop(0)
    }
  }

  /** An APK of this app, version 2 ("2.0"): its manifest packaged by aapt, signed by the key above. */
  fun signedApk(): File {
    val directory = Files.createTempDirectory("apk").toFile()
    val manifest = File(directory, "AndroidManifest.xml")
    manifest.writeText(
        """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.fentario.work"
          | android:versionCode="2" android:versionName="2.0"><uses-sdk android:minSdkVersion="24"/></manifest>"""
            .trimMargin())
    val unsigned = File(directory, "unsigned.apk")
    run("aapt", "package", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
    val key = store.getKey("work", PASSWORD.toCharArray()) as PrivateKey
    return File(directory, "signed.apk").also {
      // Signed with the server's own key and certificate; min SDK 24 matches the manifest's
      // uses-sdk.
      ApkSigner.Builder(listOf(ApkSigner.SignerConfig.Builder("work", key, listOf(certificate)).build()))
          .setInputApk(unsigned)
          .setOutputApk(it)
          .setMinSdkVersion(24)
          .build()
          .sign()
    }
  }
}

fun HttpExchange.reply(code: Int, body: ByteArray = ByteArray(0)) {
  // HttpServer reads a length of -1 as no body; a non-empty body is sent with its exact length.
  sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
  responseBody.write(body)
}

/**
 * Each byte becomes two lowercase hex digits, a negative byte such as -1 giving "ff", so the
 * result is 64 characters.
 */
fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
