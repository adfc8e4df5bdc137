/*
 * Holds the success flag and description parsed from one API response.
 */
package com.dorvivik.common.network.feed;

public abstract class ApiResponseItem  {
    public boolean success;
    public String description;
}
