/*
 * Checked exception that adds no fields or constructors, so it carries no message or cause.
 */
package com.dorvotro.models.v2api;

public class SemanticParseException extends Exception
{
}
