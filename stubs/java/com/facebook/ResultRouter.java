/*
 * Stand-in helper for the Facebook SDK's CallbackManager (not an SDK class): routes each stand-in
 * screen's result to the handler registered for that screen.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

final class ResultRouter implements CallbackManager
{
    private final SparseArray<StandInStore.ResultHandler> m_handlers = new SparseArray<StandInStore.ResultHandler>();

    synchronized void register(int which, StandInStore.ResultHandler handler)
    {
        m_handlers.put(which, handler);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (!StandInStore.isInitialized()) {
            return false;
        }
        StandInStore.ResultHandler handler;
        synchronized (this) {
            handler = m_handlers.get(requestCode - StandInStore.requestCode(0));
        }
        if (handler == null) {
            return false;
        }
        handler.onResult(resultCode, data);
        return true;
    }
}
