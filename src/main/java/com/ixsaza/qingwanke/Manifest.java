/*
 * Holds the app's custom permission names as string constants, so code can refer to them without
 * repeating the literals.
 */
package com.ixsaza.qingwanke;

/**
 * Wrapper class for Manifest.permission.
 */
public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE = "com.ixsaza.qingwanke.permission.JPUSH_MESSAGE";
    public static final String RECEIVE_MSG = "com.ixsaza.qingwanke.permission.RECEIVE_MSG";
  }
}
