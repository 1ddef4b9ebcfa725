/*
 * Declares a type that exposes a message through getMessage.
 */
package com.dorvotro.utils;

public interface ThrowableWithAnonymizedMessage {
    String getMessage();
}
