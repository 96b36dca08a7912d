package games.my.mrgs.internal.notification;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

/**
 * A module that wants to know when the user opened one of the game's notifications.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public interface NotificationListener {

    void onNotificationClicked(@NonNull MRGSMap notificationData);
}
