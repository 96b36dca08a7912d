/*
 * Keeps track of which backend host API requests should use, and moves to the other known host
 * when a request fails because its host cannot be resolved. The chosen host is read from stored
 * user defaults at construction and written back after every swap, so it survives restarts.
 * onHandle checks the failed URL against the supported hosts and passes the host to swapHost.
 * swapHost removes the blocked host from a shared deque and takes the deque's head as the new
 * host. Reads of currentHost need no lock because the field is volatile.
 */
package games.my.mrgs.internal.api

import androidx.annotation.RestrictTo
import androidx.annotation.VisibleForTesting
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.LinkedBlockingDeque
import kotlin.LazyThreadSafetyMode

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class HostProvider @VisibleForTesting constructor() {

    companion object {
        private const val KEY_CURRENT_HOST = "hostProvider.currentHost"
        val DEFAULT_MAIN_HOST = "main-host.example/".replace("/", "")

        /**
         * Only these hosts can be swapped between; a failed URL naming any other host is rejected
         * in onHandle.
         */
        private val SUPPORTED_DEFAULT_HOSTS = listOf(DEFAULT_MAIN_HOST, "backup-host.example")

        @JvmStatic
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            HostProvider()
        }
    }

    @Volatile
    var isEnabled: Boolean = true
    @Volatile
    var currentHost: String = DEFAULT_MAIN_HOST
        private set
    /**
     * Hosts not yet blocked, starting with both supported hosts; entries are only ever removed,
     * and onHandle stops swapping once the deque is empty.
     */
    private val availableHosts = LinkedBlockingDeque(SUPPORTED_DEFAULT_HOSTS)

    init {
        currentHost = MRGS.getUserDefaults(KEY_CURRENT_HOST, DEFAULT_MAIN_HOST)
        // An empty stored value falls back to the default host.
        if (currentHost.isEmpty()) {
            currentHost = DEFAULT_MAIN_HOST
        }
    }

    val currentApiHost: String
        get() {
            return ApiUtils.toApiHost(currentHost)
        }

    fun onHandle(failedUrl: String, error: UnknownHostException) {
        if (!isEnabled) {
            return
        }

        MRGSLog.error("HostProvider: handle error: $error for url: $failedUrl")
        try {
            if (availableHosts.isEmpty()) {
                MRGSLog.warning("HostProvider, swapping host is skipped, cause pool of available hosts is exhausted")
                return
            }

            val uri = URI.create(failedUrl)
            // Removes every "-api" fragment when the host ends in "-api", so an API host and its
            // base host map to the same entry; a null host throws here and the catch below logs
            // it.
            val host = if (uri.host!!.endsWith("-api")) uri.host!!.replace("-api", "") else uri.host
            if (host.isNullOrEmpty()) {
                throw IllegalStateException("Couldn't read host: $failedUrl")
            }

            if (!SUPPORTED_DEFAULT_HOSTS.contains(host)) {
                throw IllegalStateException("Unknown host, this url should be here: $failedUrl")
            }

            swapHost(host)
        } catch (e: Exception) {
            MRGSLog.error("HostProvider: couldn't swap hosts, cause: ${e.message}", e)
        }
    }

    @VisibleForTesting
    fun swapHost(blockedHost: String) {
        // The check is repeated under the lock, so concurrent failures on the same host cause only
        // one swap.
        if (currentHost == blockedHost) {
            synchronized(this) {
                if (currentHost == blockedHost) {
                    if (availableHosts.remove(blockedHost)) {
                        MRGSLog.error("Added $blockedHost to blocked list, cause this host doesn't work.")
                    }

                    // The head of the deque becomes current. For example, with both hosts present
                    // and the main host blocked, the backup host is used. If the deque is empty,
                    // the default host is used.
                    currentHost = availableHosts.peek() ?: DEFAULT_MAIN_HOST
                    MRGS.setUserDefaults(KEY_CURRENT_HOST, currentHost)
                }
            }
        }
    }
}
