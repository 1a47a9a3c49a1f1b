package org.miteto.diskstorage;

/**
 * A failure of the storage backend.
 */
public class BackendException extends Exception {
}
