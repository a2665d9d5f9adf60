/*
 * Sends a POST with a JSON body over HttpURLConnection and returns the outcome in a
 * RimaNetworkResponse instead of throwing. The Object overload serializes its argument with Gson
 * and calls the String overload. That overload writes the body, reads the whole reply and records
 * the status code; malformed URLs, timeouts and other I/O failures all set HasError with the
 * exception text. A call can block for up to the two 10000 ms timeouts, so it has to run off the
 * Android main thread, as the AsyncTask in RimHttpSendHelper does.
 */
package com.norsalin.edmotrack.RimaNetwork;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class RimaSendHttp {

    /**
     * Both limits are in milliseconds: one for opening the connection, one for each read.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int DATARETRIEVAL_TIMEOUT = 10000;
    public static RimaNetworkResponse Post(String serverURL, Object Content)
    {
        Gson amir = new Gson();
        return Post(serverURL, amir.toJson(Content));
    }
    // POST
    public static RimaNetworkResponse Post(String serverURL, String postParameters){

        RimaNetworkResponse result = new RimaNetworkResponse();
        URL url;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(serverURL);

            urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
            urlConnection.setReadTimeout(DATARETRIEVAL_TIMEOUT);

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("POST");
            // The length is declared before writing, so the body streams without buffering; the
            // body is sent as UTF-8 and its byte count declared.
            byte[] body = postParameters.getBytes("UTF-8");
            urlConnection.setFixedLengthStreamingMode(body.length);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            // This sets a system property for the whole process, not a header on this one
            // connection.
            System.setProperty("http.agent", "Trackyapp");
            urlConnection.setUseCaches(false);

            DataOutputStream wr = new DataOutputStream(
                    urlConnection.getOutputStream());
            wr.write(body);
            wr.flush();
            wr.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(
                    urlConnection.getInputStream()));
            String inputLine;
            StringBuffer response = new StringBuffer();

            // readLine drops line breaks, so a reply spread over several lines is joined into one
            // string with no separators. Callers then compare or parse that string as a single
            // value.
            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
            }
            in.close();
            result.Response = response.toString();
            result.HttpResponseCode = urlConnection.getResponseCode();
            // Only 200 and 201 count as success. Any other code marks an error, with the code
            // placed in the message.
            if (result.HttpResponseCode == HttpURLConnection.HTTP_OK || result.HttpResponseCode == HttpURLConnection.HTTP_CREATED)
                result.HasError = false;
            else {
                result.HasError = true;
                result.ErrMessage = "Http Response is" + String.valueOf(result.HttpResponseCode);
            }

        }
        catch (MalformedURLException e) {
            result.HasError = true;
            result.ErrMessage = e.toString();

        } catch (java.net.SocketTimeoutException e) {
            result.HasError = true;
            result.ErrMessage = e.toString();

        }
        catch (IOException e) {
            result.HasError = true;
            result.ErrMessage = e.toString();

        }// Here we must disconnect urlConnection.
        finally {
            // The check is needed because the connection is still null when the URL or
            // openConnection fails.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }
}
