/*
 * Builds a server-side TLS context from PEM input. The certificate chain is parsed with the
 * platform's X.509 CertificateFactory. The private key has its armor lines removed, is
 * base64-decoded, and is read as PKCS#8 RSA. Both are stored under one alias in an empty in-memory
 * KeyStore, which initializes the KeyManagerFactory whose key managers go into the context.
 */
package com.renlafen.buhoprinter.core

import java.io.ByteArrayInputStream
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * Utilidades TLS: lectura de certificados X.509 y armado de un [SSLContext]
 * servidor a partir de PEM.
 */
object Tls {

    private const val ALIAS = "buhoprinter"

    /** Separa uno o más certificados X.509 de un PEM. */
    fun parseCertificates(pem: ByteArray): List<X509Certificate> {
        val factory = CertificateFactory.getInstance("X.509")
        // Every certificate in the PEM is returned in file order. setKeyEntry later treats the
        // first one as the certificate paired with the key.
        return factory.generateCertificates(ByteArrayInputStream(pem))
            .map { it as X509Certificate }
    }

    /** Arma un [SSLContext] servidor con el cert + key privada en PEM. */
    fun serverContext(certPem: ByteArray, keyPem: ByteArray): SSLContext {
        val certs = parseCertificates(certPem)
        require(certs.isNotEmpty()) { "El certificado del servidor está vacío" }

        val b64 = Base64.getMimeDecoder()
        val body = String(keyPem, Charsets.US_ASCII)
            .replace(Regex("-----[A-Z ]+-----"), "").trim()
        val spec = PKCS8EncodedKeySpec(b64.decode(body))
        val privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec)

        // Clave del almacén de llaves en memoria.
        val pass = "buhoprinter".toCharArray()
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
            // Loading with null creates an empty store; setKeyEntry on a store that was never
            // loaded throws KeyStoreException.
            load(null, null)
            setKeyEntry(ALIAS, privateKey, pass, certs.toTypedArray())
        }

        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The same password must protect the entry and initialize the factory, otherwise the key
        // cannot be recovered.
        kmf.init(keyStore, pass)

        // Null trust managers and a null random source make init fall back to the platform
        // defaults.
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }
}
