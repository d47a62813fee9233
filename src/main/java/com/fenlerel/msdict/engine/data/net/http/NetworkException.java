package com.fenlerel.msdict.engine.data.net.http;

import java.io.IOException;

/**
 * A dictionary could not be read because the network failed (for a dictionary fetched over
 * HTTP). ArticleFragment shows a retry page for it.
 */
public class NetworkException extends IOException {
    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(String message, Throwable cause) {
        super(message, cause);
    }
}
