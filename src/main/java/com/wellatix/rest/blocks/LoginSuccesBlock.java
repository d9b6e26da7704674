/*
 * Pairs a response code with a response string, which defaults to empty.
 */
package com.wellatix.rest.blocks;

public class LoginSuccesBlock {
    public int responseCode = 0;
    public String response = "";
}
