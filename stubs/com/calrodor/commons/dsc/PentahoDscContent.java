/*
 * Stand-in for the licence library's licence content, which no registry serves. Nothing here
 * creates one: the verifier always refuses.
 */
package com.calrodor.commons.dsc;

public interface PentahoDscContent
{
  Object getExtra();

  long getConsumerAmount();

  String getIssuer();

  String getSubject();
}
