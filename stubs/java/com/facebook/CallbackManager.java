/*
 * Stand-in for the Facebook SDK's CallbackManager: the app hands it every onActivityResult; it
 * passes results of the stand-in screens (request code = sdkInitialize offset + screen number) to
 * what LoginManager and the dialogs registered, and returns false for any other request code.
 */
package com.facebook;

import android.content.Intent;

public interface CallbackManager
{
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory
    {
        public static CallbackManager create()
        {
            return new ResultRouter();
        }
    }
}
