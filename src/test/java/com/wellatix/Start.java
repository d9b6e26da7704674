/*
 * Resolves the launcher activity through the package manager and runs it under Robolectric through
 * create, start and resume. It then walks the content view tree depth first and prints one line
 * per leaf view, so containers never print themselves. The contacts service is started first and
 * stopped as the last step.
 */
package com.wellatix;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ContactsService;

/**
 * Starts the app as a phone does, from its manifest, beside the service stand-in, and prints
 * what the screen shows. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		// The port comes from the stub.port system property, else 8443, and the data path is
		// resolved against the working directory.
		ContactsService service = new ContactsService(Paths.get("stubs/contacts.json"), Integer.getInteger("stub.port", 8443));
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class name comes from the launch intent's component, so the test builds whichever
		// activity the manifest marks as launcher.
		Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		System.out.println(app.getClass().getSimpleName() + " started " + screen.getLocalClassName() + ", service stand-in at localhost:" + service.port());
		print(screen.findViewById(android.R.id.content));
		service.stop();
	}

	private static void print(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		} else {
			String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
			CharSequence text = view.getContentDescription();
			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				// An empty text prints the hint in brackets, such as [Email]; views that are not
				// text views keep the content description, which prints as null when unset.
				text = textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]";
			}
			System.out.println("  " + view.getClass().getSimpleName() + " " + name + ": " + text);
		}
	}
}
