/*
 * Shows a native-driven alert dialog and reports the user's choices back to native code through a
 * delegate handle. The static show creates the popup, builds and shows the dialog on the UI
 * thread, and returns at once. Button clicks and the dialog's dismissal queue cancel,
 * second-cancel and close callbacks onto the game thread. m_dialog, m_closed and m_delegate are
 * shared across threads and read and written under the popup's lock. The close callback reaches
 * native code at most once, because onClose zeroes the delegate after the first call, and any
 * later callbacks are skipped.
 */
package com.sellevan.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;

import com.GHL.Log;

class AsyncPopup {
    /**
     * Set when native or game code closes the popup; checked by the UI-thread show so a popup
     * closed before it appeared is dismissed at once.
     */
    private boolean m_closed;
    private AlertDialog m_dialog;
    /**
     * Native handle passed to every callback; zero means close was already delivered and no more
     * callbacks fire.
     */
    private long m_delegate;
    private BaseActivity m_activity;

    private static native void onAlertDialogCancel(long delegate);
    private static native void onAlertDialogCancel2(long delegate);
    private static native void onAlertDialogClose(long delegate);

    public AsyncPopup(BaseActivity activity, long delegate) {
        m_dialog = null;
        m_activity = activity;
        m_delegate = delegate;
        m_closed =false;
    }

    /**
     * Posts to the game thread instead of calling native code from the UI thread; the lock keeps
     * the delegate check and call atomic against onClose clearing it.
     */
    private void onCancel2Click() {
        Runnable func = new Runnable() {
            public void run() {
                synchronized (AsyncPopup.this)
                {
                    if (m_delegate != 0) {
                        onAlertDialogCancel2(m_delegate);
                    }
                }
            }
        };
        m_activity.runOnGameThread(func);
    }

    private void onCancelClick() {
        Log.d("popup", "onCancelClick");
        Runnable func = new Runnable() {
            public void run() {
                synchronized (AsyncPopup.this)
                {
                    if (m_delegate != 0) {
                        onAlertDialogCancel(m_delegate);
                    }
                }
            }
        };
        m_activity.runOnGameThread(func);
    }

    /**
     * Can run several times (dismiss listener, dismiss, dismissFromGame), but only the first run
     * that still finds a nonzero delegate calls native close.
     */
    private void onClose() {
        Log.d("popup", "onClose");
        Runnable func = new Runnable() {
            public void run() {
                synchronized (AsyncPopup.this)
                {
                    if (m_delegate != 0) {
                        onAlertDialogClose(m_delegate);
                        m_delegate = 0;
                    }
                }
            }
        };
        m_activity.runOnGameThread(func);
    }

    /**
     * Runs on the UI thread; any failure, such as a null text, is only logged, so no dialog and no
     * close callback result.
     */
    private void show(String title, String text, String btn, String btn2) {
        try {
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(m_activity, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(m_activity);
            }
            DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    onCancelClick();
                }
            };
            builder.setTitle(title);
            if (!text.isEmpty()) {
                builder.setMessage(text);
            }
            builder.setNegativeButton(btn, cancelHandler);
            // A null second label gives a single-button dialog; a non-null one adds a neutral
            // button wired to the second cancel callback.
            if (btn2 != null) {
                builder.setNeutralButton(btn2, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onCancel2Click();
                    }
                });
            }

            AlertDialog dialog = builder.create();

            // Every way the dialog disappears passes through here, so the close callback covers
            // button clicks and back presses alike.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    onClose();
                }
            });
            dialog.show();
            // Checked after show because dismissFromGame may have run before this UI task; then
            // the dialog is dismissed right away instead of being stored.
            synchronized (AsyncPopup.this) {
                if (m_closed) {
                    dialog.dismiss();
                } else {
                    m_dialog = dialog;
                }
            }
        } catch (Exception x) {
            Log.e("dlg", "AsyncPopup show failed: " + x.toString());
        }
    }

    public void dismiss() {
        synchronized (this)
        {
            if (m_dialog!= null) {
                m_dialog.dismiss();
                m_dialog = null;
            }
            if (!m_closed) {
                m_closed = true;
                // Posts a close even when the dialog's dismiss listener also fired; the zeroed
                // delegate turns the second one into a no-op.
                onClose();
            }
        }
    }

    public void dismissFromGame() {
        synchronized (this)
        {
            if (!m_closed) {
                m_closed = true;
                // The dialog reference is taken and cleared under the lock, then dismissed on the
                // UI thread, since game code may call this from another thread.
                final AlertDialog dlg = m_dialog;
                m_dialog = null;
                if (dlg!= null) {
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dlg.dismiss(); }
                    });
                }
                onClose();
            }
        }
    }

    public static AsyncPopup show(BaseActivity activity, final String title, final String text, final String btn, final String btn2, long delegate) {
        final AsyncPopup res = new AsyncPopup(activity, delegate);
        Runnable func = new Runnable() {
            public void run() {
                res.show(title, text, btn, btn2);
            }
        };
        activity.runOnUiThread(func);
        // The returned popup exists before its dialog does; dismissFromGame can be called on it at
        // once.
        return res;
    }
}
