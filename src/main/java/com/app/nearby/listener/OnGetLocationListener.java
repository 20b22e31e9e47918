/*
 * Callback reporting only whether getting a location succeeded, as one boolean.
 */
package com.app.nearby.listener;

public interface OnGetLocationListener {
    void onCompleted(boolean success);

}
