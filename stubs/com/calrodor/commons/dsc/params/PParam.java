/*
 * Stand-in for the licence library's verification parameters, which no registry serves.
 */
package com.calrodor.commons.dsc.params;

public class PParam
{
}
