package com.zalmerex.mcmwmixfuleragem;

/**
 * The state of a screen's playlist manager, kept by name in its shared preferences.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant makes a stored state unreadable.
	 */
	UNKNOWN,
	LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
	SAVING, SAVED, ERROR_SAVING
}
