package com.tormeria.download.listener;

/**
 * Called on the main thread once the deleted tasks are gone.
 */
public interface OnDeleteCallback {
    void onDelete();
}
