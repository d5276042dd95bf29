package com.pelveno.support.document;

/**
 * The document a graphics object belongs to. Only named by AbstractGraphicsObject, which never
 * sets it.
 */
public interface DocumentContext {
}
