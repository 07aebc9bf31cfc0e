/*
 * Checks the launcher's choice. With no googleid in the default preferences it shows the login
 * form; once a googleid is stored, it starts Home and finishes itself.
 */
package com.draritra.sharefare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

	@Test
	public void newUserGetsLoginAndKnownDeviceGoesHome() {
		ShareFareActivity login = Robolectric.buildActivity(ShareFareActivity.class).setup().get();
		assertNotNull(login.findViewById(R.id.signup_button));
		assertNotNull(login.findViewById(R.id.user_name_field_edit_text));

		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("googleid", "device-1").commit();
		// Only create() is run, because the launcher is already finishing after it. Home is then
		// built from the started intent to check that its layout loads.
		ShareFareActivity launcher = Robolectric.buildActivity(ShareFareActivity.class).create().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(launcher.isFinishing());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		assertNotNull(home.findViewById(R.id.home_create_share_button));
	}
}
