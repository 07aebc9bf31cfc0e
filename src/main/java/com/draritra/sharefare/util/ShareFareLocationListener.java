/*
 * Reverse-geocodes each location fix into the first matching address. It stores the address in the
 * shared StaticData.STARTING_ADDRESS and posts its joined lines to the handler given at
 * construction. The handler receives a message only when geocoding succeeds and finds at least one
 * address.
 */
package com.draritra.sharefare.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.List;

/**
 * Turns each location fix into an address: it becomes StaticData.STARTING_ADDRESS, and the
 * handler gets its lines, joined, under "address". A fix with no address sends nothing.
 */
public class ShareFareLocationListener implements LocationListener {

	private Context context;
	private Handler handler;

	public ShareFareLocationListener(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	public void onLocationChanged(Location location) {
		try {
			// Asks for at most one result, so addresses.get(0) below is the only candidate.
			List<Address> addresses = new Geocoder(context).getFromLocation(
					location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return;
			}
			Address address = addresses.get(0);
			String addressDetails = "";
			// The bound is inclusive because getMaxAddressLineIndex is the last index; it is -1
			// when there are no lines, so the loop is skipped and "" is sent. Lines "1 Main St"
			// and "Springfield" join to "1 Main St, Springfield".
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				addressDetails += (i > 0 ? ", " : "") + address.getAddressLine(i);
			}
			// Stored before the message is sent, so a handler reacting to it already sees the new
			// address.
			StaticData.STARTING_ADDRESS = address;
			Bundle data = new Bundle();
			data.putString("address", addressDetails);
			Message message = handler.obtainMessage();
			message.setData(data);
			handler.sendMessage(message);
		} catch (Exception e) {
			// An IOException or any other failure is only printed, and no message goes out for
			// that fix.
			System.out.println("Geocoder " + e);
		}
	}
}
