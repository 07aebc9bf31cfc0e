/*
 * The two orders results can be sorted by: distance or savings.
 */
package com.draritra.sharefare.util;

public enum SortingType {
	DISTANCE, SAVINGS
}
