package com.soldetia.crm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission name declared under this application's package.
     */
    public static final String JPUSH_MESSAGE="com.soldetia.crm.permission.JPUSH_MESSAGE";
  }
}
