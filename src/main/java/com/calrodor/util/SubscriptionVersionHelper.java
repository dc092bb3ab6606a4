/*
 * Reports version information keyed to this subclass by default, and hands any other class
 * directly to the base helper.
 */
package com.calrodor.util;

import org.pentaho.platform.util.VersionHelper;

public class SubscriptionVersionHelper extends VersionHelper
{
  public String getVersionInformation()
  {
    return this.getVersionInformation( SubscriptionVersionHelper.class );
  }

  @Override
  public String getVersionInformation( final Class clazz )
  {
    return super.getVersionInformation( clazz );
  }
}
