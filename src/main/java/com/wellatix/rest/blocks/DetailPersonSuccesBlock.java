/*
 * Holds a response code and one DetailPerson, initially zero and null.
 */
package com.wellatix.rest.blocks;

import com.wellatix.model.DetailPerson;

public class DetailPersonSuccesBlock {
    public int responseCode = 0;
    public DetailPerson detailPerson = null;
}
