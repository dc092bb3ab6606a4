/*
 * Gives one shared instance whose bundle is loaded once, when the class is first used. getString
 * returns the bundle text, or !key! for a missing key, and getErrorString fills that text's
 * placeholders from the params array with MessageFormat.
 */
package com.calrodor.messages;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The messages of com/calrodor/messages/messages.properties. A missing key gives the key between
 * exclamation marks.
 */
public class ProMessages
{
  private static final ProMessages instance = new ProMessages();

  private final ResourceBundle bundle = ResourceBundle.getBundle( "com.calrodor.messages.messages" ); //$NON-NLS-1$

  private ProMessages()
  {
  }

  public static ProMessages getInstance()
  {
    return instance;
  }

  public String getString( final String key )
  {
    try
    {
      return bundle.getString( key );
    }
    catch ( final MissingResourceException e )
    {
      return '!' + key + '!';
    }
  }

  public String getErrorString( final String key, final Object[] params )
  {
    return MessageFormat.format( getString( key ), params );
  }
}
