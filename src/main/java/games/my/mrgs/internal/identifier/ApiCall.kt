package games.my.mrgs.internal.identifier

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import androidx.annotation.RestrictTo

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sends a message to a bound service, passes the reply to the callback and unbinds the service afterwards.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ApiCall internal constructor(
    private val client: MRGSOpenUdidClient,
    private val service: Intent,
    private val message: Message
) : Handler(Looper.getMainLooper()), ServiceConnection {
    private var callback: ApiCallback? = null

    private val sender: Messenger = Messenger(this)

    /**
     * Becomes true in onServiceConnected, or in onNullBinding and onBindingDied, which also leave
     * the connection bound. getAndSet lets exactly one of the several disconnect paths call
     * unbindService.
     */
    private val isConnected: AtomicBoolean = AtomicBoolean(false)

    private fun disconnect() {
        if (isConnected.getAndSet(false)) {
            client.application.unbindService(this)
        }
    }

    /**
     * The callback is stored before binding so later replies can reach it. If bindService throws
     * or returns false, the callback gets the failure, isConnected is still false and nothing is
     * unbound.
     */
    fun enqueue(callback: ApiCallback) {
        this.callback = callback
        try {
            if (!client.application.bindService(service, this, Context.BIND_AUTO_CREATE)) {
                throw IllegalStateException("Can't bind to $service")
            }
        } catch (e: Exception) {
            callback.onFailure(this, e)
            disconnect()
        }
    }

    /**
     * Replies arrive here through sender. The service is unbound even if the callback throws.
     */
    override fun handleMessage(response: Message) {
        try {
            callback?.onSuccess(this, response)
        } finally {
            disconnect()
        }
    }

    /**
     * Binding death and null binding end the call as a failure and unbind, also when
     * onServiceConnected never ran.
     */
    override fun onBindingDied(name: ComponentName?) {
        isConnected.set(true)
        callback?.onFailure(this, RemoteException("Binding to $name died"))
        disconnect()
    }

    override fun onNullBinding(name: ComponentName?) {
        isConnected.set(true)
        callback?.onFailure(this, RemoteException("Null binding from $name"))
        disconnect()
    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        isConnected.set(true)
        // replyTo must be set before sending, or the service has nowhere to reply and
        // handleMessage never runs.
        message.replyTo = sender
        val messenger = Messenger(service)
        try {
            messenger.send(message)
        } catch (e: RemoteException) {
            callback?.onFailure(this, e)
            disconnect()
        }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // A service that stops before replying ends the call as a failure.
        if (isConnected.get()) callback?.onFailure(this, RemoteException("$name disconnected before replying"))
        disconnect()
    }
}
