/*
 * Stand-in for the host platform's messages, which no registry serves: the keys of
 * messages.properties beside this file.
 */
package org.pentaho.platform.util.messages;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Messages {

  private static final Messages INSTANCE = new Messages();

  private final ResourceBundle bundle = ResourceBundle.getBundle("org.pentaho.platform.util.messages.messages"); //$NON-NLS-1$

  private Messages() {
  }

  public static Messages getInstance() {
    return INSTANCE;
  }

  public String getString(final String key) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return '!' + key + '!';
    }
  }
}
