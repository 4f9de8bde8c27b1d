package com.fentanix.deployment.engine;

/**
 * The base content adaptor.
 *
 */
public abstract class ContentAdaptor {
}
