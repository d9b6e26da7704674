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
import android.widget.ListView;

import com.wellatix.activities.ListViewActivity;
import com.wellatix.database.ContactData;
import com.wellatix.database.UserData;
import com.wellatix.interfaces.IListViewItem;
import com.wellatix.model.ListPerson;
import com.wellatix.model.ListSectionHeader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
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
	private ContactsService service;
	protected String address;
	protected Application app;
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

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
		Field contacts = ContactData.class.getDeclaredField("uniqueInstance");
		contacts.setAccessible(true);
		if (contacts.get(null) != null) {
			((ContactData) contacts.get(null)).stop();
		}
		Field users = UserData.class.getDeclaredField("uniqueInstance");
		users.setAccessible(true);
		users.set(null, null);
	}

	/** Sets which networks are connected. */
	protected void network(boolean wifi, boolean mobile) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, networkInfo(ConnectivityManager.TYPE_WIFI, wifi));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, networkInfo(ConnectivityManager.TYPE_MOBILE, mobile));
	}

	private static NetworkInfo networkInfo(int type, boolean connected) {
		return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	/** Starts the launcher activity from the manifest's MAIN/LAUNCHER intent. */
	protected Activity launch() {
		return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/**
	 * Starts the activity as the phone does: the screen below pauses, the new one starts and
	 * resumes, the one below stops, and finished screens are destroyed.
	 */
	protected Activity start(Intent intent) {
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		// What the app posted before asking runs first, as the launch takes a trip through the system.
		shadowOf(Looper.getMainLooper()).idle();
		ActivityController<? extends Activity> below = screens.peek();
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
		screens.push(started);
		if (below != null) {
			below.stop();
		}
		for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext();) {
			ActivityController<? extends Activity> screen = it.next();
			if (screen.get().isFinishing()) {
				screen.destroy();
				it.remove();
			}
		}
		return started.get();
	}

	/** The back key: the top screen closes and the one below comes back. */
	protected void back() {
		ActivityController<? extends Activity> top = screens.pop();
		top.pause();
		screens.peek().restart().resume();
		top.stop().destroy();
	}

	/** The home key: the app goes to the background. */
	protected void home() {
		screens.peek().pause().stop();
	}

	/** Coming back to the app in the background. */
	protected void returnToApp() {
		screens.peek().restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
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

	/** Logs in with the stand-in's first user and waits for the list's first page. */
	protected ListViewActivity loginToList() throws InterruptedException {
		login(launch(), "jan", "welkom01");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		ListViewActivity list = next(ListViewActivity.class);
		waitFor(() -> rows(list).getAdapter().getCount() > 2);
		return list;
	}

	protected static ListView rows(Activity list) {
		return list.findViewById(R.id.ListView01);
	}

	/** The people in the list, by last name, and the headers as "#letter". */
	protected static List<String> shown(Activity list) {
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < rows(list).getAdapter().getCount(); i++) {
			IListViewItem item = (IListViewItem) rows(list).getAdapter().getItem(i);
			shown.add(item.isSectionHeader() ? "#" + ((ListSectionHeader) item).getSectionHeader() : ((ListPerson) item).LastName);
		}
		return shown;
	}

	/** Clicks the person with this last name in the list. */
	protected static void open(Activity list, String lastName) {
		rows(list).performItemClick(null, shown(list).indexOf(lastName), 0);
	}

	/** Removes a person from the service's data file. */
	protected void removeFromService(String guid) throws IOException {
		List<String> lines = new ArrayList<>(Files.readAllLines(data));
		lines.removeIf(line -> line.contains("\"PersonGuid\": \"" + guid + "\""));
		Files.write(data, lines);
	}

	/** Presses a button of the dialog shown last. */
	protected void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the credentials and presses Login. */
	protected void login(Activity login, String username, String password) {
		((EditText) login.findViewById(R.id.editTextDomain)).setText(address);
		((EditText) login.findViewById(R.id.editTextUsername)).setText(username);
		((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
		((Button) login.findViewById(R.id.buttonLogin)).performClick();
	}
}
