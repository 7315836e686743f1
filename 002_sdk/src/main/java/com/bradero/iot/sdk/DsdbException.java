/*
 * Checked exception carrying only a message; used for argument and payload errors.
 */
package com.bradero.iot.sdk;

public class DsdbException extends Exception
{

  public DsdbException(String msg)
  {
    super(msg);
  }
}
