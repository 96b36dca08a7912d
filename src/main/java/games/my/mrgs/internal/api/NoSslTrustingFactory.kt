/*
 * Supplies an SSL socket factory whose TLS context accepts any server certificate. provide()
 * returns one lazily built shared instance, or null on devices with ISRG support or when building
 * the instance throws, so callers must handle null. The constructor sets up the context with a
 * trust manager whose checks do nothing and which lists no accepted issuers. Every socket method
 * and cipher-suite method then delegates to that context's own factory.
 */
package games.my.mrgs.internal.api

import android.util.Log
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGS
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlin.LazyThreadSafetyMode
import kotlin.jvm.JvmStatic

/**
 * Socket factory that trusts every server certificate; it is only provided on devices without ISRG support.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class NoSslTrustingFactory private constructor() : SSLSocketFactory() {

    companion object {

        private val singleInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            NoSslTrustingFactory()
        }

        @JvmStatic
        fun provide(): NoSslTrustingFactory? {
            return try {
                // The instance is first built inside this try, so a failure while setting up the
                // TLS context is logged and turned into null instead of being thrown to the
                // caller.
                if (!MRGS.isISRGSupported()) singleInstance else null
            } catch (e: Exception) {
                Log.e("MRGService", "Couldn't create NoSslTrustingFactory", e)
                return null
            }
        }
    }

    /**
     * Built once per instance; every override below reads its socketFactory.
     */
    private val sslContext: SSLContext = SSLContext.getInstance("TLS")

    init {
        // Install the all-trusting trust manager
        val trustManager = object : X509TrustManager {
            // Client certificate chains are never checked.
            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            }
            // The empty body never throws, so every server chain is accepted, including a null
            // one.
            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
            }
            override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
        }

        // Null key managers and a null random source leave those to the platform defaults; only
        // the trust decision is replaced.
        sslContext.init(null, arrayOf<TrustManager>(trustManager), null)
    }

    /**
     * Both cipher-suite lists come from the same context, so they match what the sockets created
     * below use.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return sslContext.socketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return sslContext.socketFactory.supportedCipherSuites
    }

   @Throws(IOException::class)
    override fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        return sslContext.socketFactory.createSocket(s, host, port, autoClose)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int): Socket {
        return sslContext.socketFactory.createSocket(host, port)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        return sslContext.socketFactory.createSocket(host, port, localHost, localPort)
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress?, port: Int): Socket {
        return sslContext.socketFactory.createSocket(host, port)
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        return sslContext.socketFactory.createSocket(address, port, localAddress, localPort)
    }

}
