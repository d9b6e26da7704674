package com.wellatix.interfaces;

import com.wellatix.rest.blocks.DetailPersonSuccesBlock;
import com.wellatix.rest.blocks.FailureBlock;
import com.wellatix.rest.blocks.ListPersonSuccesBlock;

public interface IContact {

    /**
     * Gets a list with model objects of ListPerson as result.
     * The result contains a list of persons, the amount for each request is limited.
     *
     * Request parameters are used to specify the part of the result that fulfills the request.
     *
     * @param page     the page to establish the reference to the beginning of the result
     * @param pageSize the number of items in each page that are included
     * @param filter   the filter identifier for the results
     * @param success  is executed when no failures occur, the succesBlock provides the retrieved list of ListPerson objects
     * @param failure  is executed whenever errors occur, the failureBlock provides the error object containing the statusCode and message
     */
    void listPersonsForPage(int page, int pageSize, String filter, ListPersonSuccesBlock success, FailureBlock failure);

    /**
     * Gets a model object of DetailPerson as result.
     * This object contains all details about a person.
     *
     * @param personGuid the identifier for the specific person
     * @param success    is executed when no failures occur, the succesBlock provides the DetailPerson object with the requested persons details
     * @param failure    is executed whenever errors occur, the failureBlock provides the error object containing the statusCode and message
     */
    void detailsForPersonId(String personGuid, DetailPersonSuccesBlock success, FailureBlock failure);
}
