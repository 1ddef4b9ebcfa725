/*
 * Builds an android.app.NotificationChannel from an id, a name and an importance value by calling
 * its constructor directly.
 */
package com.dorvotro.utils;

import android.app.NotificationChannel;

public final class PrivacyPolicyManager$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
