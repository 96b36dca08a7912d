package games.my.mrgs.internal.identifier

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException

import games.my.mrgs.utils.MRGSSharedPreferences

/**
 * Custom implementation of OpenUDID as a Service
 *
 * Replies to bound clients with the cached OpenUDID
 */
class MRGSOpenUDIDService : Service() {
    /**
     * Created in init so the binder exists before onBind. Requests are handled on the main looper.
     */
    private val messenger: Messenger

    init {
        val handler = IncomingHandler(this)
        messenger = Messenger(handler)
    }

    private fun handleUnknownRequest(msg: Message) {
        try {
            // Unknown requests get an empty reply with the same what, so the client still hears
            // back and unbinds.
            val result = Message.obtain(null, msg.what)
            msg.replyTo?.send(result)
        } catch (e: RemoteException) {
            // Ignore error
        }
    }

    private fun handleOpenUdidRequest(msg: Message) {
        try {
            val cache = MRGSSharedPreferences.newInstance("open_udid_cache")
            // Read the "openUdid" key, falling back to the old "" key and copying its value to "openUdid"
            var value = cache.getString("openUdid", null)
            // The legacy entry is kept after copying. If neither key exists, "udid" is sent as
            // null.
            if (value == null) {
                value = cache.getString("", null)
                if (value != null) {
                    MRGSSharedPreferences.newInstance("open_udid_cache").edit()
                        .putString("openUdid", value)
                        .apply()
                }
            }
            // The reply echoes the request's what. Without replyTo the reply is silently dropped.
            val reply = Message.obtain(null, msg.what)
            val data = Bundle()
            data.putString("udid", value)
            reply.data = data
            msg.replyTo?.send(reply)
        } catch (e: RemoteException) {
            // Ignore errors
        }
    }

    override fun onBind(intent: Intent): IBinder {
        return messenger.binder
    }

    class IncomingHandler(private val service: MRGSOpenUDIDService) : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Only WHAT_OPEN_UDID asks for the UDID. Every other value gets an empty reply.
            if (msg.what == MRGSOpenUdidClient.WHAT_OPEN_UDID) {
                service.handleOpenUdidRequest(msg)
            } else {
                service.handleUnknownRequest(msg)
            }
        }
    }
}
