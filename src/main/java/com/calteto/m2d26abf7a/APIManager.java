/*
 * Fetches one API resource over HTTP and parses the whole body as a JSON object, so callers get
 * either the parsed object or null.
 */
package com.calteto.m2d26abf7a;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's web API. Call it off the main thread.
 */
public class APIManager
{
    /**
     * GETs the API URL followed by the name, such as "NowPlaying" or "History". Gives null when
     * the request fails or the answer is not a JSON object.
     */
    public static JSONObject getDataFromServer(String name)
    {
        try (InputStream input = new URL(ConfigSingleton.getInstance().apiUrl + name).openStream()) {
            // The \A delimiter matches only at the start of input, so next() returns the entire
            // body as one token. An empty body has no token, and parsing the empty string then
            // throws, which gives null.
            Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
