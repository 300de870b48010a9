/*
 * Holds this package's custom permission name for maps as a string constant.
 */
package com.privovik.gpsnotes;

public final class Manifest {
  public static final class permission {
    public static final String MAPS_RECEIVE="com.privovik.gpsnotes.permission.MAPS_RECEIVE";
  }
}
