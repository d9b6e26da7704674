/*
 * Carries a response code plus response and description text, defaulting to empty.
 */
package com.wellatix.rest.blocks;

public class FailureBlock {
    public int responseCode = 0;
    public String response = "";
    public String description = "";
}
