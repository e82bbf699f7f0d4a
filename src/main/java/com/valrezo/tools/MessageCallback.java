/*
 * Callback for text messages and errors; storage probes send rejection messages.
 */
package com.valrezo.tools;

public interface MessageCallback {
    public void onMessage(String message);

    public void onError(Throwable t);
}
