package com.valtarex.client;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

// The texts of the viewer's dialogs, looked up by key in the messages bundle.
public class Messages
{
	private static final String BUNDLE_NAME = "com.valtarex.client.messages";

	/**
	 * Static use only; ResourceBundle caches the bundle after the first lookup.
	 */
	private Messages() {
	}

	// a key (or a bundle) that is missing gives the key itself
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
