package com.draritra.sharefare.entity;

/**
 * A place on a share; the screens keep it only as a field type.
 */
public class ShareFareLocation {
}
