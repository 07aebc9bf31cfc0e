/*
 * Process-wide mutable fields that pass values around without parameters: coordinates and a time,
 * a created flag, four string tags, and start and destination addresses, all zero, false or null
 * until set.
 */
package com.draritra.sharefare.util;

import android.location.Address;

public class StaticData {

	public static double LONGITUDE_FROM_EDIT_SHARE = 0.00;

	public static double LATITUDE_FROM_EDIT_SHARE = 0.00;

	public static long TIME_FROM_EDIT_SHARE = 0;

	public static boolean isShareCreated = false;

	public static String FROM_HOME = "from_home";

	public static String FROM_CREATE_SHARE = "from_create_share";

	public static String FROM_SAVINGS_AND_DISTENCE = "from_saving_and_distence";

	public static String FROM_ADD_DESTINATION = "from_add_destination";

	public static Address STARTING_ADDRESS = null;

	public static Address DESTINATION_ADDRESS = null;

}
