/*
 * Server reply wrapper for an incident update, holding an empty response object.
 */
package com.mivelin.model.server;

public class ServerIncidentUpdate 
{
    public class Response
    {
    }

    Response response;
}
