/*
 * Declares an empty public class with no fields or methods.
 */
package com.com.google.android.gms;

public class GoogleAnalyticsFriend {
}
