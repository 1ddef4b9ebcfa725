/*
 * How the app was opened; FiveTabControllerActions.start uses this to pick the first tab.
 */
package com.dorvotro.controller;

public enum AppLaunchMode {
    OPENED_NORMALLY,
	OPENED_FROM_NOTIFICATION
}
