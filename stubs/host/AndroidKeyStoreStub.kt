// Stands in for the Android Keystore ("AndroidKeyStore" JCA provider), which Robolectric does not
// have: a KeyStore and an AES KeyGenerator taking a KeyGenParameterSpec, with keys kept in memory
// (never in hardware, never on disk). Installed by the tests and the start, never by the app.
package com.evdevik.stubs.host

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    const val NAME = "AndroidKeyStore"

    /** Keys by alias, for the life of the process (a real keystore keeps them across restarts). */
    internal val keys = Collections.synchronizedMap(HashMap<String, Key>())

    /** Registers the provider, replacing one left by an earlier Robolectric sandbox. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StubProvider())
    }

    private class StubProvider : Provider(NAME, "1.0", "Android Keystore stand-in (in memory)") {
        init {
            put("KeyStore.$NAME", StubKeyStore::class.java.name)
            put("KeyGenerator.AES", StubAesKeyGenerator::class.java.name)
        }
    }
}

class StubKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStub.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = alias in keys
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = alias in keys
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

class StubAesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var size = 256

    // A KeyGenParameterSpec, read by reflection so a spec from another sandbox's class loader fits.
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        // Only the alias and size are read; the spec's purposes, block modes, paddings and
        // user-authentication settings are ignored here, whereas the Android Keystore enforces
        // them on each use of the key.
        alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
        size = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
    }

    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")

    override fun engineGenerateKey(): SecretKey {
        val name = alias ?: throw IllegalStateException("not initialized")
        // The key bytes stay readable through getEncoded here, unlike Android Keystore secret
        // keys, whose material cannot be exported and whose getEncoded gives null.
        val key = SecretKeySpec(ByteArray(size / 8).also { SecureRandom().nextBytes(it) }, "AES")
        AndroidKeyStoreStub.keys[name] = key
        return key
    }
}
