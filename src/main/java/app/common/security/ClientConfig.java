/*
 * Plain holder of one mutable field; AccountSession.newConfig creates empty ones.
 */
package app.common.security;

/**
 * Per-request config: the verify id that goes into the request envelope.
 */
public class ClientConfig {
    public String verifyId;
}
