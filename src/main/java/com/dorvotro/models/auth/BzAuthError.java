/*
 * Checked exception whose message says why a sign-in failed.
 */
package com.dorvotro.models.auth;

public class BzAuthError extends Exception {
    BzAuthError(String message) {
        super(message);
    }
}
