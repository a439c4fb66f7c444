/*
 * Gives each caller a new default Apache HttpClient.
 */
package com.syverel.loner;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

public class Util {

    public static HttpClient getNewHttpClient(){
        return HttpClients.createDefault();
    }
}
