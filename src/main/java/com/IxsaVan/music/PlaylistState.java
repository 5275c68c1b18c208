/*
 * Lists each stage a playlist passes through while it loads, expands and saves. Because values are
 * stored by name, renaming a constant leaves any stored name unmatched.
 */
package com.IxsaVan.music;

/**
 * Status of Audio540877_PlaylistManager, kept by name in its STATUS preference.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
