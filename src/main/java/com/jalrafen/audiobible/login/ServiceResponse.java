package com.jalrafen.audiobible.login;

import org.json.JSONObject;

/**
 * One reply of the login or organization server. data is the JSON object it sent (empty when it
 * sent none). On an error, errorCode is the server status code (see
 * LoginManagerHelper.SERVICE_RESPONSE_CODES), or 1000 when the server could not be reached.
 */
public class ServiceResponse
{
    private static final int NO_ERROR = -1;

    public JSONObject data;
    public int errorCode = NO_ERROR;
    public String errorMessage = "";

    public ServiceResponse(JSONObject data)
    {
        this.data = data;
    }

    public ServiceResponse(int errorCode, String errorMessage, JSONObject data)
    {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.data = data;
    }

    public boolean isError()
    {
        return errorCode != NO_ERROR;
    }
}
