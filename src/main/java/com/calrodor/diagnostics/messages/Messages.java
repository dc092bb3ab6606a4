package com.calrodor.diagnostics.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up the texts of the diagnostics package. A missing key gives the text !key!.
 */
public class Messages
{
	private static final String BUNDLE_NAME = "com.calrodor.diagnostics.messages.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	public static String getString(String key)
	{
		try
		{
			return RESOURCE_BUNDLE.getString(key);
		}
		catch (MissingResourceException e)
		{
			return '!' + key + '!';
		}
	}

	public static String getString(String key, String param)
	{
		return MessageFormat.format(getString(key), param);
	}
}
