/*
 * Holds the fully qualified names of the app's custom permissions as string constants, grouped in
 * the nested permission class.
 */
package com.belmeza.catcconnect;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.belmeza.catcconnect.permission.C2D_MESSAGE";
    public static final String RECEIVE_ADM_MESSAGE="com.belmeza.catcconnect.permission.RECEIVE_ADM_MESSAGE";
    public static final String UA_DATA="com.belmeza.catcconnect.permission.UA_DATA";
  }
}
