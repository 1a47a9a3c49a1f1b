package org.miteto.core;

/**
 * A graph whose elements are kept in HBase.
 */
public interface MiteTo {
}
