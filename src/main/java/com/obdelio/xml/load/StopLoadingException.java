package com.obdelio.xml.load;

/**
 * Thrown to stop the loading process.
 */
public final class StopLoadingException extends RuntimeException {
}
