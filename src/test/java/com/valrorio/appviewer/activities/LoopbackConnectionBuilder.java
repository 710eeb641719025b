package com.valrorio.appviewer.activities;

import android.net.Uri;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the sign-in library's connection builder under the host: the sign-in stand-in of
 * the server replacement answers on loopback http, which the library's builder (https only) refuses.
 */
@Implements(DefaultConnectionBuilder.class)
public class LoopbackConnectionBuilder {

    @Implementation
    protected HttpURLConnection openConnection(Uri uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        return connection;
    }
}
