/*
 * Checks the online list after login: pages loaded as the user scrolls, rows grouped under letter
 * headers with accents folded, the search field's length hint, matches, no-match toast and clear
 * touch, and what opening a row sends to the detail screen or, when the contact is gone from the
 * service, back to login.
 */
package com.wellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.wellatix.activities.ListViewActivity;
import com.wellatix.activities.LoginViewActivity;
import com.wellatix.model.DetailPerson;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ListViewActivityTest extends AppTestBase {

	@Test
	public void onlineListPagesUnderFoldedLetterHeaders() throws Exception {
		// 21 people: the last page holds only Vries
		for (String guid : new String[] { "p02", "p03", "p04", "p06", "p09", "p11", "p13", "p15", "p17" }) {
			removeFromService(guid);
		}
		ListViewActivity list = loginToList();
		// Row 0 is a header and row 1 the default contact from the phone, ahead of the service's
		// people.
		assertEquals("0", ((com.wellatix.model.ListPerson) rows(list).getAdapter().getItem(1)).ListPersonGuid);
		// The first page holds twenty of the 21 people, plus the default contact, so 21 rows are
		// not headers.
		assertEquals(21, shown(list).stream().filter(row -> !row.startsWith("#")).count());

		// Selecting the last row is how reaching the end asks for the next page, which here holds
		// the one remaining person.
		rows(list).setSelection(rows(list).getAdapter().getCount() - 1);
		waitFor(() -> shown(list).contains("Vries"));
		List<String> shown = shown(list);
		// From index 2 on, past the default contact's header and row, only letters that start some
		// last name appear.
		assertEquals(Arrays.asList("#B", "#D", "#E", "#G", "#H", "#J", "#K", "#L", "#M", "#O", "#P", "#R", "#S", "#U", "#V"),
				shown.subList(2, shown.size()).stream().filter(row -> row.startsWith("#")).collect(java.util.stream.Collectors.toList()));
		// É is folded to E, so Éclair sits under #E and sorts before Evers.
		assertEquals(Arrays.asList("#E", "Éclair", "Evers"), shown.subList(shown.indexOf("#E"), shown.indexOf("#E") + 3));
		assertEquals(Arrays.asList("#V", "Visser", "Vries"), shown.subList(shown.indexOf("#V"), shown.size()));
		assertEquals(22, shown.stream().filter(row -> !row.startsWith("#")).count());
	}

	@Test
	public void searchListsMatchesHintsAndClears() throws Exception {
		ListViewActivity list = loginToList();
		EditText search = list.findViewById(R.id.editTextSearchBar);
		search.setText("ke");
		// Two characters are refused with a toast.
		search.onEditorAction(EditorInfo.IME_ACTION_SEND);
		assertEquals("Zoek criterium moet minimaal 3 karakters lang zijn!", ShadowToast.getTextOfLatestToast());

		search.setText("kker");
		search.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> shown(list).equals(Arrays.asList("#B", "Bakker", "#D", "Dekker")));

		// The next page, which scrolling asks for, comes back empty before the next search
		waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
		// A new term with as many matches as the list shows lists them, with no "not found"
		search.setText("Smit");
		search.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> shown(list).equals(Arrays.asList("#S", "Smit", "Smits")));
		// The single toast so far is the length hint, so a search with results shows none.
		assertEquals("no toast since the hint", 1, ShadowToast.shownToastCount());

		search.setText("Écl");
		search.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> shown(list).equals(Arrays.asList("#E", "Éclair")));

		search.setText("xyz");
		search.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitFor(() -> shown(list).isEmpty());
		assertEquals("Geen contacten gevonden met zoekcriterium 'xyz'", ShadowToast.getTextOfLatestToast());

		long now = SystemClock.uptimeMillis();
		// A touch released two pixels from the right edge hits the field's clear area: the text
		// empties and the full list reloads, more than 30 rows.
		search.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, search.getWidth() - 2, search.getHeight() / 2, 0));
		assertEquals("", search.getText().toString());
		waitFor(() -> shown(list).size() > 30);
	}

	@Test
	public void openContactOnlineDefaultFromPhoneAndErrorBackToLogin() throws Exception {
		ListViewActivity list = loginToList();
		open(list, "Bakker");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertTrue(detail.getBooleanExtra("Online", false));
		assertEquals("030-1111111", ((DetailPerson) detail.getParcelableExtra("DetailPerson")).PhoneNumber);

		// Row 1, the default contact, opens from the phone with no request, so its intent is there
		// at once and marked offline.
		rows(list).performItemClick(null, 1, 0);
		detail = shadowOf(app).getNextStartedActivity();
		assertFalse(detail.getBooleanExtra("Online", true));
		assertEquals("0", ((DetailPerson) detail.getParcelableExtra("DetailPerson")).PersonGuid);

		removeFromService("p02");
		open(list, "Boer");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(LoginViewActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// A contact the service no longer has sends the app back to login and finishes the list.
		assertTrue(list.isFinishing());
	}
}
