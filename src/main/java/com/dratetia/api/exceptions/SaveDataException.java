/*
 * A checked exception type that declares no members of its own.
 */
package com.dratetia.api.exceptions;

public class SaveDataException extends Exception {
}
