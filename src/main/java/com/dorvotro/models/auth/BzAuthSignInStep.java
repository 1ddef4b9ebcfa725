/*
 * Sign-in progress reported to callbacks: user stored, then first replication stopped.
 */
package com.dorvotro.models.auth;

public enum BzAuthSignInStep {
    SIGN_IN_COMPLETE, INITIAL_PULL_COMPLETE
}
