/*
 * Runs one HTTP request off the UI thread and reduces the outcome to a short status string; the
 * callers shown here wait for it with execute().get(). The constructor stores the URL, the form
 * body and the method. doInBackground opens the connection, writes the body for a POST and reads
 * the status code. displayMessage is the static bridge that broadcasts text under the
 * "AppDev-Intent" action with the extra key "MESAGE", which StartActivity's receiver shows as a
 * toast.
 */
package com.jalvolio.banca;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class ServerTask extends AsyncTask<Void, Void, String> {
    private String url;
    private String method;
    private String urlParameters;

    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent("AppDev-Intent");
        intent.putExtra("MESAGE", message);
        context.sendBroadcast(intent);
    }

    public ServerTask(String url, String urlParameters, String method) {
        super();
        this.url = url;
        this.urlParameters = urlParameters;
        this.method = method;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Void... params) {

        // Returned as "sendSuccess" once a 2xx status code was read, "" on a timeout, and null on
        // any other failure or status.
        String results = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(this.url);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Only the connect phase gets the 5-second limit; no read timeout is set, so waiting
            // for the response is not bounded here.
            urlConnection.setConnectTimeout(5000);

            if (method == "POST") {
                urlConnection.setRequestMethod("POST");
                // setDoOutput(true) has to come before getOutputStream, which opens the connection
                // so the form body can be written.
                urlConnection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(
                        urlConnection.getOutputStream());
                // writeBytes writes only the low byte of each char, so the body goes out unchanged
                // only when urlParameters is plain ASCII.
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();
            } else if (method == "GET") {
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000);
            }

            // Reading the status code sends the request. Only a 2xx status yields "sendSuccess".
            if (urlConnection.getResponseCode() / 100 == 2) {
                results = "sendSuccess";
            }

        } catch (SocketTimeoutException e) {
            results = "";
        } catch (IOException ex) {
        } catch (Exception ex) {
        } finally {
            // Disconnecting in finally releases the connection on every path, including the
            // timeout and swallowed-exception cases.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return results;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }
}
