/*
 * Stores contacts and companies in SQLite through a single shared instance that is opened on first
 * use. Contacts reference companies through the CompanieRef column. The row with PersonGuid '0' is
 * kept out of the paged list, the sync id pages and deleteAll, and is read on its own by
 * getDefaultWellaTixContact. IContact calls return nothing: they write their results into the
 * success and failure blocks passed in. stop closes the database and clears the instance, so the
 * next getInstance opens it again.
 */
package com.wellatix.database;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.wellatix.interfaces.IContact;
import com.wellatix.model.Company;
import com.wellatix.model.DetailPerson;
import com.wellatix.model.ListPerson;
import com.wellatix.model.SyncPerson;
import com.wellatix.rest.blocks.DetailPersonSuccesBlock;
import com.wellatix.rest.blocks.FailureBlock;
import com.wellatix.rest.blocks.ListPersonSuccesBlock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ContactData extends DBAdapter implements IContact{
	
	/**
	 * Shared instance. Set by getInstance and cleared by stop.
	 */
	private static ContactData uniqueInstance = null;
	
	public static final String CONTACTS_KEY_GUID = "PersonGuid";
	public static final String CONTACTS_KEY_EDITED_DATE = "EditedDate";
	public static final String CONTACTS_KEY_LASTNAME = "LastName";
	public static final String CONTACTS_KEY_INFIX = "Infix";
	public static final String CONTACTS_KEY_FIRSTNAME = "FirstName";
	public static final String CONTACTS_KEY_INITIALS = "Initials";
	public static final String CONTACTS_KEY_FULLNAME = "FullName";
	public static final String CONTACTS_KEY_FUNCTION = "Function";	
	public static final String CONTACTS_KEY_PHONENUMBER = "PhoneNumber";
	public static final String CONTACTS_KEY_MOBILEPHONENUMBER = "MobilePhoneNumber";
	public static final String CONTACTS_KEY_EMAIL = "Email";
	public static final String CONTACTS_KEY_COMPANIES_GUID = "CompanieRef";
	
	public static final String COMPANIES_KEY_GUID = "CompanyGuid";
	public static final String COMPANIES_KEY_EDITED_DATE = "EditedDate";
	public static final String COMPANIES_KEY_NAME = "Name";
	public static final String COMPANIES_KEY_ADDRESS = "Address";
	public static final String COMPANIES_KEY_ZIPCODE = "ZipCode";
	public static final String COMPANIES_KEY_CITY = "City";
	public static final String COMPANIES_KEY_COUNTRY = "Country";
	public static final String COMPANIES_KEY_FULLADDRESS = "FullAddress";
	public static final String COMPANIES_KEY_PHONENUMBER = "PhoneNumber";
	
	/**
	 * Formats EditedDate values down to milliseconds.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	private ContactData(Activity context) 
    {
        super(context);     
    }
    
    /**
     * Only the first call's context is used; later calls return the open instance and ignore their
     * argument.
     */
    public static ContactData getInstance(Activity context)
    {
    	if(uniqueInstance == null)
    	{
    		uniqueInstance = new ContactData(context);
			uniqueInstance.open();
	    }
        return uniqueInstance;
    }
    
    /**
     * Closes the database and clears the instance. A later getInstance builds and opens a new one.
     */
    public void stop()
    {
    	uniqueInstance.close();
        uniqueInstance = null;        
    }
    
    /* 
    *
    * IContact Interface conform functies
    *
    */  
    public void listPersonsForPage(int page, int numberOfRecords, String searchFilterText, final ListPersonSuccesBlock succesBlock, final FailureBlock failureBlock){
		// Pages are 1-based. Page 3 with 20 records gives offset 40, so the LIMIT clause is "40,
		// 20".
		int offset = (page-1) * numberOfRecords; 
		final ArrayList<ListPerson> data = new ArrayList<ListPerson>();

		Cursor listResult;
		String[] params={CONTACTS_KEY_GUID, CONTACTS_KEY_LASTNAME, CONTACTS_KEY_INFIX, CONTACTS_KEY_FIRSTNAME, CONTACTS_KEY_INITIALS, CONTACTS_KEY_FULLNAME, CONTACTS_KEY_COMPANIES_GUID};
		if(!searchFilterText.isEmpty()){
			// Matches the filter anywhere in the last or first name, skips the default row and
			// sorts by last name without regard to case.
			listResult = database.query("Contacts", params, "(LastName LIKE ? OR FirstName LIKE ?) AND PersonGuid <> '0'", new String[]{"%"+searchFilterText+"%", "%"+searchFilterText+"%"}, null, null, "LastName COLLATE NOCASE",  offset + ", " + numberOfRecords);
		}else{
			listResult = database.query("Contacts", params, "PersonGuid <> '0'",null,null, null, "LastName COLLATE NOCASE",  offset + ", " + numberOfRecords);
		}
		 if (listResult.getCount() >= 0){
			 listResult.moveToFirst();
	         while (listResult.isAfterLast() == false) {
	        	 final ListPerson person = new ListPerson();
	        	 person.ListPersonGuid = listResult.getString(listResult.getColumnIndex(CONTACTS_KEY_GUID));
	        	 person.LastName = listResult.getString(listResult.getColumnIndex(CONTACTS_KEY_LASTNAME));    	
	        	 person.Infix = listResult.getString(listResult.getColumnIndex(CONTACTS_KEY_INFIX));
	        	 person.FirstName = listResult.getString(listResult.getColumnIndex(CONTACTS_KEY_FIRSTNAME));
	        	 person.Initials = listResult.getString(listResult.getColumnIndex(CONTACTS_KEY_INITIALS));
	        	 person.FullName = listResult.getString(listResult.getColumnIndex(CONTACTS_KEY_FULLNAME));
	        	 // The company name is read from the Companies table, one lookup per row.
	        	 final Company company = companyExists(listResult.getString(listResult.getColumnIndex(CONTACTS_KEY_COMPANIES_GUID))); 	 
	        	 person.CompanyName = company.CompanyName;
	        	
	        	 data.add(person);
	        	 listResult.moveToNext();
	         }
         
	        // Both blocks get 200, so the caller can treat either as a success.
	        succesBlock.responseCode = 200;
	       	failureBlock.responseCode = 200;
	       	// totalRecords counts all contacts and ignores the search filter.
	       	succesBlock.totalRecords = totalNumberOfContacts();
	       	succesBlock.listPersons = data;
        } else {
        	failureBlock.responseCode = 404;
        	failureBlock.response = "";
        	failureBlock.description = "Not Found";
        }
        listResult.close();
	}
	
	/**
	 * Writes 200 and the person into the blocks on success. A missing id writes 404 into the
	 * failure block.
	 */
	public void detailsForPersonId(String personId, DetailPersonSuccesBlock successBlock, FailureBlock failureBlock){
		final DetailPerson detailperson = contactExists(personId);
		if(detailperson != null){
			successBlock.responseCode = 200;
	       	failureBlock.responseCode = 200;
			successBlock.detailPerson = detailperson;
		} else {
			failureBlock.responseCode = 404;
			failureBlock.response = "";
			failureBlock.description = "";
        }	
	}
	
	/* 
    *
    * Extra functies / blocks
    *
    */ 
    public DetailPerson contactExists(String contactId){    	
    	DetailPerson person;
        // String.valueOf turns a null id into the text "null", which is then matched as a guid.
        Cursor contactResult = database.query("Contacts", null, "PersonGuid = ?", new String[]{String.valueOf(contactId)}, null, null, null);
        // Only exactly one matching row counts as found. Any other count returns null.
        if( contactResult.getCount() == 1){
            contactResult.moveToFirst();
            person = new DetailPerson();
            person.PersonGuid = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_GUID));
            person.LastName = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_LASTNAME));    	
        	person.Infix = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_INFIX)); 		
        	person.FirstName = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_FIRSTNAME));
        	person.Initials = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_INITIALS));
        	person.FullName = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_FULLNAME));
        	person.Function = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_FUNCTION));    	
        	person.PhoneNumber = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_PHONENUMBER));
        	person.MobilePhoneNumber = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_MOBILEPHONENUMBER));
        	person.Email = contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_EMAIL));
        	// The nested company is loaded by guid and is null when no single company row matches.
        	person.Company = companyExists(contactResult.getString(contactResult.getColumnIndex(CONTACTS_KEY_COMPANIES_GUID))); 
            contactResult.close();      
        }else{
        	contactResult.close();
        	person = null;
        }
        return person;
    }
    
    /**
     * Same lookup as contactExists, but against the Companies table. Returns null unless exactly
     * one row matches.
     */
    public Company companyExists(String companyId){
    	Company company;
        Cursor companyResult = database.query("Companies", null, "CompanyGuid = ?", new String[]{String.valueOf(companyId)}, null, null, null);
        if( companyResult.getCount() == 1){
            companyResult.moveToFirst();
            company = new Company();
            company.CompanyGuid = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_GUID));
        	company.CompanyName = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_NAME));    	
        	company.Address = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_ADDRESS)); 		
        	company.ZipCode = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_ZIPCODE));
        	company.City = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_CITY));
        	company.Country = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_COUNTRY));    	
        	company.FullAddress = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_FULLADDRESS));
        	company.PhoneNumber = companyResult.getString(companyResult.getColumnIndex(COMPANIES_KEY_PHONENUMBER));
        	companyResult.close();
        }else{
        	companyResult.close();
        	company =  null;
        }
        return company;
    }
	
	/**
	 * Inserts only what is missing: a new company row if its guid is unknown, and a new contact
	 * row if its guid is unknown. Existing rows are left unchanged; updateContact rewrites them.
	 * Both inserts are stamped with the current time. person.Company must be non-null.
	 */
	public void storeContact(DetailPerson person){
		Date date = new Date();
		final DetailPerson detailPerson = contactExists(person.PersonGuid);
		final Company company = companyExists(person.Company.CompanyGuid);
		
		if(company == null){
			final ContentValues companyCV = new ContentValues();
			companyCV.put(COMPANIES_KEY_GUID, person.Company.CompanyGuid);
			companyCV.put(COMPANIES_KEY_EDITED_DATE, dateFormat.format(date));
			companyCV.put(COMPANIES_KEY_NAME, person.Company.CompanyName);
			companyCV.put(COMPANIES_KEY_ADDRESS, person.Company.Address);
			companyCV.put(COMPANIES_KEY_ZIPCODE, person.Company.ZipCode);
			companyCV.put(COMPANIES_KEY_CITY, person.Company.City);
			companyCV.put(COMPANIES_KEY_COUNTRY, person.Company.Country);
			companyCV.put(COMPANIES_KEY_FULLADDRESS, person.Company.FullAddress);
			companyCV.put(COMPANIES_KEY_PHONENUMBER, person.Company.PhoneNumber);
			database.insert("Companies", null, companyCV);
		}
		
		if(detailPerson == null){
			final ContentValues personCV = new ContentValues();
			personCV.put(CONTACTS_KEY_GUID, person.PersonGuid);
			personCV.put(CONTACTS_KEY_EDITED_DATE, dateFormat.format(date));
			personCV.put(CONTACTS_KEY_LASTNAME, person.LastName);
			personCV.put(CONTACTS_KEY_INFIX, person.Infix);
			personCV.put(CONTACTS_KEY_FIRSTNAME, person.FirstName);
			personCV.put(CONTACTS_KEY_INITIALS, person.Initials);
			personCV.put(CONTACTS_KEY_FULLNAME, person.FullName);
			personCV.put(CONTACTS_KEY_FUNCTION, person.Function);
			personCV.put(CONTACTS_KEY_PHONENUMBER, person.PhoneNumber);
			personCV.put(CONTACTS_KEY_MOBILEPHONENUMBER, person.MobilePhoneNumber);
			personCV.put(CONTACTS_KEY_EMAIL, person.Email);
			personCV.put(CONTACTS_KEY_COMPANIES_GUID, person.Company.CompanyGuid);
					
			database.insert("Contacts", null, personCV);
		}
	}
	
	/**
	 * The guid must belong to a stored contact, because the lookup result is dereferenced
	 * directly. When this person is the company's only contact, the company row is deleted too.
	 */
	public void deleteContact(String personGuid){
		final DetailPerson person = contactExists(personGuid);
		if(numberOfContactsForCompany(person.Company.CompanyGuid) == 1){
			database.delete("Contacts", "PersonGuid = ?", new String[]{String.valueOf(person.PersonGuid)});
			database.delete("Companies", "CompanyGuid = ?", new String[]{String.valueOf(person.Company.CompanyGuid)});
		}
		database.delete("Contacts", "PersonGuid = ?", new String[]{String.valueOf(person.PersonGuid)});
	}
	
	/**
	 * Removes every contact and company except the rows with guid '0'.
	 */
	public void deleteAll(){
		database.delete("Contacts", "PersonGuid <> '0'", null);
		database.delete("Companies", "CompanyGuid <> '0'", null);
	}
	
	/**
	 * Only rewrites rows that already exist; nothing is inserted. EditedDate takes the incoming
	 * ChangedDate values rather than the current time.
	 */
	public void updateContact(SyncPerson person){
		final Company company = companyExists(person.Company.CompanyGuid);
		if(company != null){
			final ContentValues companyCV = new ContentValues();
			companyCV.put(COMPANIES_KEY_EDITED_DATE, dateFormat.format(person.Company.ChangedDate));
			companyCV.put(COMPANIES_KEY_NAME, person.Company.CompanyName);
			companyCV.put(COMPANIES_KEY_ADDRESS, person.Company.Address);
			companyCV.put(COMPANIES_KEY_ZIPCODE, person.Company.ZipCode);
			companyCV.put(COMPANIES_KEY_CITY, person.Company.City);
			companyCV.put(COMPANIES_KEY_COUNTRY, person.Company.Country);
			companyCV.put(COMPANIES_KEY_FULLADDRESS, person.Company.FullAddress);
			companyCV.put(COMPANIES_KEY_PHONENUMBER, person.Company.PhoneNumber);
			database.update("Companies", companyCV, "CompanyGuid = ?", new String[]{String.valueOf(person.Company.CompanyGuid)});
		}

		final DetailPerson detailPerson = contactExists(person.PersonGuid);
		if(detailPerson != null){
			final ContentValues personCV = new ContentValues();
			personCV.put(CONTACTS_KEY_EDITED_DATE, dateFormat.format(person.ChangedDate));
			personCV.put(CONTACTS_KEY_LASTNAME, person.LastName);
			personCV.put(CONTACTS_KEY_INFIX, person.Infix);
			personCV.put(CONTACTS_KEY_FIRSTNAME, person.FirstName);
			personCV.put(CONTACTS_KEY_INITIALS, person.Initials);
			personCV.put(CONTACTS_KEY_FULLNAME, person.FullName);
			personCV.put(CONTACTS_KEY_FUNCTION, person.Function);
			personCV.put(CONTACTS_KEY_PHONENUMBER, person.PhoneNumber);
			personCV.put(CONTACTS_KEY_MOBILEPHONENUMBER, person.MobilePhoneNumber);
			personCV.put(CONTACTS_KEY_EMAIL, person.Email);
			// The contact's company reference is set from the incoming data even if that company
			// row was not found above.
			personCV.put(CONTACTS_KEY_COMPANIES_GUID, person.Company.CompanyGuid);	
			database.update("Contacts", personCV, "PersonGuid = ?", new String[]{String.valueOf(person.PersonGuid)});
		}
	}	
	
	/**
	 * Counts contacts whose CompanieRef equals the given guid. Returns 0 when none match.
	 */
	public int numberOfContactsForCompany(String companyId){
		int numberOfContacts = 0;
		Cursor result = database.query("Contacts", null, "CompanieRef = ?", new String[]{String.valueOf(companyId)}, null, null, null);
		if(result.getCount() > 0) { 
			numberOfContacts = result.getCount();
		}
		result.close();
		return numberOfContacts;
	}
	
	/**
	 * Returns every contact guid, including '0'. Returns an empty list, never null, when the table
	 * is empty.
	 */
	public ArrayList<String> allContactIds(){
		Cursor result = database.query("Contacts", new String[]{CONTACTS_KEY_GUID}, null, null, null, null, null);
		ArrayList<String> list;
		if(result.getCount() > 0){
			result.moveToFirst();
			list = new ArrayList<String>();
			  while (result.isAfterLast() == false) { 
				  String contactId = result.getString(result.getColumnIndex(CONTACTS_KEY_GUID));
				  list.add(contactId);
				  result.moveToNext();
			  }			  
			  result.close();
			  return list;
		}else{
			result.close();
			list = new ArrayList<String>();
			return list;
		}		
	}
	
	/**
	 * Subtracts one from all stored guids, which include '0'. For example, 11 stored ids give 10.
	 */
	public int totalNumberOfContacts(){
		return allContactIds().size()-1;
	}
	
	/**
	 * The default row counts, so a table holding only guid '0' still returns true.
	 */
	public boolean hasContacts(){
		return allContactIds().size() > 0;
	}
	
	public boolean hasContactForId(String id){
		final DetailPerson person = contactExists(id);
		if(person != null){			
			return true;
		} else {
			return false;
        }
	}
	
	/**
	 * Returns null unless exactly one row has guid '0'. The company lookup must find that row's
	 * company, since its name is read directly.
	 */
	public ListPerson getDefaultWellaTixContact(){
		ListPerson person;
		String[] params={CONTACTS_KEY_GUID, CONTACTS_KEY_LASTNAME, CONTACTS_KEY_INFIX, CONTACTS_KEY_FIRSTNAME, CONTACTS_KEY_INITIALS, CONTACTS_KEY_FULLNAME, CONTACTS_KEY_COMPANIES_GUID};
		Cursor result = database.query("Contacts", params, "PersonGuid = '0'",null,null, null, "LastName");
		if(result.getCount() == 1){
			result.moveToFirst();
			person = new ListPerson();
	        person.ListPersonGuid = result.getString(result.getColumnIndex(CONTACTS_KEY_GUID));
	        person.LastName = result.getString(result.getColumnIndex(CONTACTS_KEY_LASTNAME));
	        person.Infix = result.getString(result.getColumnIndex(CONTACTS_KEY_INFIX));
	        person.FirstName = result.getString(result.getColumnIndex(CONTACTS_KEY_FIRSTNAME));
	        person.Initials = result.getString(result.getColumnIndex(CONTACTS_KEY_INITIALS));
	        person.FullName = result.getString(result.getColumnIndex(CONTACTS_KEY_FULLNAME));	        
        	final Company company = companyExists(result.getString(result.getColumnIndex(CONTACTS_KEY_COMPANIES_GUID))); 	 
        	person.CompanyName = company.CompanyName;
        	result.close();
		}else{
			result.close();
			person = null;
		}		
		return person;
	}
	
	/**
	 * Skips the first offset contacts and excludes the default contact. Returns the page's guids
	 * joined by ';', for example "a;b;c" with the trailing separator cut off, or "" when the page
	 * is empty.
	 */
	public String getContactsIds(int offset, int pageSize){
		String[] params={CONTACTS_KEY_GUID};
		// No ORDER BY is given, so pages follow SQLite's row order. Offset 100 with pageSize 50
		// reads rows 101 to 150 of that order.
		Cursor syncResult = database.query("Contacts", params, "PersonGuid != '0'",null,null, null, null,  offset + ", " + pageSize);
		if(syncResult.getCount() > 0){
			StringBuilder sb = new StringBuilder();
			syncResult.moveToFirst();
			while (syncResult.isAfterLast() == false) {
				String personId = syncResult.getString(syncResult.getColumnIndex(ContactData.CONTACTS_KEY_GUID));
				sb.append(personId+";");
				syncResult.moveToNext();
			}
			syncResult.close();
			return sb.toString().substring(0, sb.length()-1);
		}else{
			syncResult.close();
			return "";
		}		
	}
}
