/*
 * Declares a single no-argument callback, fileLoaded, for implementers to receive.
 */
package com.lanrenix.browse;

public interface BrowserInterface {
    public void fileLoaded();
}
