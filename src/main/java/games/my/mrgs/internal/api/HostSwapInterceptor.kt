/*
 * Sends each outgoing request to the host HostProvider currently prefers, and reports DNS failures
 * back to it. Requests already aimed at the current base host or API host pass through unchanged.
 * Other requests get their authority replaced, keeping the API form when the original host was an
 * API host. An UnknownHostException is passed to onHandle and then rethrown, so the caller still
 * sees the failure while later requests pick up the swapped host.
 */
package games.my.mrgs.internal.api

import android.net.Uri
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import java.io.IOException
import java.net.UnknownHostException

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class HostSwapInterceptor(val provider: HostProvider = HostProvider.instance) : Interceptor {

    @Throws(IOException::class)
    private fun proceed(chain: Interceptor.Chain, request: HttpRequest): HttpResponse {
        return try {
            chain.proceed(request)
        } catch (e: UnknownHostException) {
            provider.onHandle(request.url.toString(), e)
            throw e
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): HttpResponse {
        if (chain == null) {
            throw NullPointerException("Chain is null")
        }

        val request = chain.request()
        // When the provider is disabled, no host is rewritten and failures are not reported.
        if (!provider.isEnabled) {
            return chain.proceed(chain.request())
        }

        val host = request.url.host
        val currentHost = provider.currentHost
        val currentApiHost = provider.currentApiHost
        if (host == currentHost || host == currentApiHost) {
            return proceed(chain, request)
        }

        // For example, a request to an API host is moved to currentApiHost rather than the base
        // host, so base and API traffic each keep their own form.
        val targetHost = if (ApiUtils.isApiHost(host)) currentApiHost else currentHost
        val newUrl = try {
            Uri.parse(request.url().toString())
                .buildUpon()
                .authority(targetHost)
                .build()
                .toString()
        } catch (e: Exception) {
            MRGSLog.error("HostSwap couldn't change host $host to $targetHost")
            // If the URL cannot be rebuilt, the original request is still sent, and failures are
            // still reported.
            return proceed(chain, request)
        }

        val newRequest = request
            .newBuilder()
            .url(newUrl)
            .build()

        return proceed(chain, newRequest)
    }
}
