/*
 * Holds a response code and three contact counts, all starting at zero.
 */
package com.wellatix.rest.blocks;

public class SyncSuccesBlock {
    public int responseCode = 0;
    public int contactsUpdated = 0;
    public int contactsDeleted = 0;
    public int numberOfSyncedContacts = 0;
}
