/*
 * Callback base whose onReturnedString does nothing unless a subclass overrides it.
 */
package com.seldarex.unrar;

public class ResultHandler{
  public void onReturnedString(String value){}
}
