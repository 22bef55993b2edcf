/*
 * A callback with no arguments: implementers get only the signal, no data.
 */
package com.elbelix.launcher.util;

public interface ResultListener {
    void onResult();
}
