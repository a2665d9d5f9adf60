/*
 * Carries the outcome of one HTTP POST: an error flag, the status code, an error text and the
 * reply body, which may be null after a failure.
 */
package com.norsalin.edmotrack.RimaNetwork;

public class RimaNetworkResponse {
    public boolean HasError;
    public  int HttpResponseCode;
    public   String ErrMessage;
    public  String Response;


    RimaNetworkResponse(){

    }
    RimaNetworkResponse(boolean mHasError,int mHttpResponseCode,String mErrMes ,String mResult)
    {
        HasError = mHasError;
        HttpResponseCode = mHttpResponseCode;
        ErrMessage = mErrMes;
        Response = mResult;
    }

}
