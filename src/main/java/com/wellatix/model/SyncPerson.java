/*
 * Plain holder for a person's fields together with a Company, a SyncState marking the record as
 * changed, deleted or unchanged, and the date of that change.
 */
package com.wellatix.model;

import java.util.Date;

public class SyncPerson {

    public String PersonGuid;
    public String LastName;
    public String Infix;
    public String FirstName;
    public String Initials;
    public String FullName;
    public String Function;
    public String PhoneNumber;
    public String MobilePhoneNumber;
    public String Email;
    public Company Company;
    public SyncState State;
    public Date ChangedDate;

    public enum SyncState {
        Changed,
        Deleted,
        Unchanged
    }

}
