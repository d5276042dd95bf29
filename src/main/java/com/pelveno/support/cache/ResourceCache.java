package com.pelveno.support.cache;

/**
 * A cache of shared resources. Only named by AbstractGraphicsObject, which never sets it.
 */
public interface ResourceCache {
}
