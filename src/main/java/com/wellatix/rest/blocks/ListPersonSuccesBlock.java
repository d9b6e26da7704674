/*
 * Holds a response code, a total record count and ListPerson entries.
 */
package com.wellatix.rest.blocks;

import com.wellatix.model.ListPerson;

import java.util.ArrayList;

public class ListPersonSuccesBlock {
    public int responseCode = 0;
    public int totalRecords = 0;
    /**
     * Starts as an empty list, not null.
     */
    public ArrayList<ListPerson> listPersons = new ArrayList<ListPerson>();
}
