/*
 * Tests the phone-side contact store directly, with no service: before each test it stores a
 * default contact with id "0" and 25 more, then checks paging, the name filter, the counts and
 * that a company stays only as long as one of its contacts does.
 */
package com.wellatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.wellatix.database.ContactData;
import com.wellatix.model.Company;
import com.wellatix.model.DetailPerson;
import com.wellatix.rest.blocks.FailureBlock;
import com.wellatix.rest.blocks.ListPersonSuccesBlock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactDataTest {

	private ContactData contacts;

	@Before
	public void storeContacts() {
		contacts = ContactData.getInstance(Robolectric.setupActivity(Activity.class));
		contacts.storeContact(person("0", "Default", "0"));
		for (int i = 25; i >= 1; i--) {
			// Inserted from 25 down to 1 so the order comes from sorting, not insertion; %02d pads
			// the number, so i=3 gives Naam03 and text order equals number order. Only p1 and p2
			// share company c2.
			contacts.storeContact(person("p" + i, String.format("Naam%02d", i), i <= 2 ? "c2" : "c1"));
		}
	}

	@After
	public void closeStore() {
		contacts.stop();
	}

	@Test
	public void pagingFilterAndCountLeaveOutDefaultContact() {
		// Page 2 of size 20 holds the five contacts after the first twenty, Naam21 first, so the
		// default contact is neither on a page nor in totalRecords.
		ListPersonSuccesBlock page = page(2, 20, "");
		assertEquals(5, page.listPersons.size());
		assertEquals("Naam21", page.listPersons.get(0).LastName);
		assertEquals(25, page.totalRecords);
		assertEquals(20, page(1, 20, "").listPersons.size());
		assertFalse(page(1, 30, "").listPersons.stream().anyMatch(person -> person.ListPersonGuid.equals("0")));

		// The filter matches inside a name: am1 hits Naam10 to Naam19, ten contacts.
		page = page(1, 20, "am1");
		assertEquals(10, page.listPersons.size());
		assertEquals("Naam10", page.listPersons.get(0).LastName);
		assertEquals(25, contacts.totalNumberOfContacts());
		assertEquals(5, contacts.getContactsIds(20, 10).split(";").length);
	}

	@Test
	public void companyGoesWithItsLastContact() {
		contacts.deleteContact("p1");
		assertNull(contacts.contactExists("p1"));
		assertNotNull(contacts.companyExists("c2"));
		contacts.deleteContact("p2");
		assertNull(contacts.companyExists("c2"));
		assertNotNull(contacts.companyExists("c1"));
	}

	private ListPersonSuccesBlock page(int page, int size, String filter) {
		ListPersonSuccesBlock succes = new ListPersonSuccesBlock();
		FailureBlock failure = new FailureBlock();
		contacts.listPersonsForPage(page, size, filter, succes, failure);
		// The failure block must still hold 200 after the call, so a page request that reports any
		// failure stops the test here.
		assertEquals(200, failure.responseCode);
		return succes;
	}

	private static DetailPerson person(String guid, String lastName, String companyGuid) {
		DetailPerson person = new DetailPerson();
		person.PersonGuid = guid;
		person.LastName = lastName;
		person.FullName = lastName;
		person.Company = new Company();
		person.Company.CompanyGuid = companyGuid;
		person.Company.CompanyName = "Bedrijf " + companyGuid;
		person.Company.FullAddress = "";
		return person;
	}
}
