/*
 * Declares a final class whose body is empty, with no members.
 */
package com.ralvevia.snoopytown;

@SuppressWarnings("unused")
public final class Utils
{
}
