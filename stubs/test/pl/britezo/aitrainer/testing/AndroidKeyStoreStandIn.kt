// Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric lacks: a KeyStore of
// secret keys by alias and an AES KeyGenerator that takes KeyGenParameterSpec's alias and key size.
// Software keys, kept in memory for as long as the process runs. Host side only: the tests and the
// host application (TestTrainerApplication) call install(); the app's own code never does.
package pl.britezo.aitrainer.testing

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /**
     * java.security.Security is shared by every Robolectric sandbox, while android.* classes (and
     * this class) are loaded per sandbox: a provider left by another sandbox is replaced by this one.
     */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME)?.javaClass == StandInProvider::class.java) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "Host stand-in for AndroidKeyStore") {
        init {
            putService(object : Service(this, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi()
            })
            putService(object : Service(this, "KeyGenerator", "AES", AesGeneratorSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesGeneratorSpi()
            })
        }
    }

    private class StoreSpi : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = require(stream == null)
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = keys.keys()
        override fun engineSize() = keys.size
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Like the platform's, it takes only a KeyGenParameterSpec, and the new key is stored under its alias. */
    private class AesGeneratorSpi : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("KeyGenParameterSpec required")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            require(params is KeyGenParameterSpec) { "KeyGenParameterSpec required" }
            require(params.keySize == -1 || params.keySize in setOf(128, 192, 256))
            spec = params
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val params = checkNotNull(spec) { "Not initialized" }
            val bytes = ByteArray((if (params.keySize == -1) 128 else params.keySize) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[params.keystoreAlias] = it }
        }
    }
}
