package com.wellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.wellatix.database.ContactData;
import com.wellatix.database.UserData;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.ContactsService;

/**
 * Starts the app as a phone does, against the service stand-in on a copy of its data file.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected Path data;
	protected ContactsService service;
	protected String address;
	protected Application app;

	@Before
	public void startService() throws Exception {
		data = folder.getRoot().toPath().resolve("contacts.json");
		Files.copy(Paths.get("stubs/contacts.json"), data, StandardCopyOption.REPLACE_EXISTING);
		service = new ContactsService(data, 0);
		address = "localhost:" + service.port();
		app = RuntimeEnvironment.getApplication();
		network(true, false);
	}

	@After
	public void stopService() throws Exception {
		service.stop();
		// A new test is a new phone: the stores' singletons go with the old one.
		for (Class<?> store : new Class<?>[] { ContactData.class, UserData.class }) {
			java.lang.reflect.Field instance = store.getDeclaredField("uniqueInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Sets which networks are connected. */
	protected void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).addNetwork(ShadowNetwork.newInstance(2), ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, mobile ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** Starts the launcher activity from the manifest's MAIN/LAUNCHER intent. */
	protected Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	protected Activity start(Intent intent) {
		try {
			Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(activity, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the app asked for last, which must be of the given class. */
	protected <T extends Activity> T next(Class<T> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return expected.cast(start(intent));
	}

	/** Runs the main looper while the app's background tasks work, until done. */
	protected void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the app did not get there in time", done.getAsBoolean());
	}

	/** Types the credentials and presses Login. */
	protected void login(Activity login, String username, String password) {
		((EditText) login.findViewById(R.id.editTextDomain)).setText(address);
		((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
	}
}
