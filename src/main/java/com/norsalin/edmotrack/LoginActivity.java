/*
 * Signs a user in. attemptLogin reads the two fields and queues a LoginTask, which posts the
 * credentials and the device model off the main thread. onLoginAnswer then runs on the main thread
 * and turns the JSON answer into a user record. It saves that record as remembered and opens
 * Tracker with a first-login flag. The one RimaUserManager field is the outer instance for every
 * request, user and preference object made here, and txtMessage must be set in onCreate before
 * either method writes to it.
 */
package com.norsalin.edmotrack;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.norsalin.edmotrack.RimaNetwork.RimaNetworkResponse;
import com.norsalin.edmotrack.RimaNetwork.RimaSendHttp;
import com.norsalin.edmotrack.RimaSetting.RimaUserManager;

import java.lang.reflect.Type;

/**
 * Signs the user in against the survey server, stores the answer and opens Tracker.
 */
public class LoginActivity extends AppCompatActivity {

    /**
     * On the same host as RimHttpSendHelper's URI.
     */
    static final String LOGIN_URI = "https://trips.example/api/login";

    /**
     * Serves as the enclosing instance for the inner LoginRequest, UserInfo and PrefManager
     * objects created below.
     */
    private final RimaUserManager theManager = new RimaUserManager();
    private TextView txtMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // attemptLogin and onLoginAnswer both write to this view, so it has to be found before any
        // click.
        txtMessage = (TextView) findViewById(R.id.txtLoginMessage);
    }

    public void attemptLogin(View view) {
        String strUsername = ((EditText) findViewById(R.id.txtUsername)).getText().toString();
        String strPassword = ((EditText) findViewById(R.id.txtPassword)).getText().toString();

        txtMessage.setText("Signing in...");
        // Only the request object is built here on the main thread; the HTTP post runs in
        // doInBackground, and "Signing in..." stays shown until onLoginAnswer replaces it.
        new LoginTask(theManager.new LoginRequest(strUsername, strPassword, "1", Build.MODEL)).execute();
    }

    private void onLoginAnswer(RimaNetworkResponse result) {
        // A transport error or a missing body shows the connectivity text, saves nothing and
        // leaves the screen open.
        if (result.HasError || result.Response == null) {
            txtMessage.setText("Cannot reach the server. Please check your internet connection and try again.");
            return;
        }
        // UserInfo is an inner class: Gson builds it through this manager.
        RimaUserManager.UserInfo objUser = new GsonBuilder()
                .registerTypeAdapter(RimaUserManager.UserInfo.class, new InstanceCreator<RimaUserManager.UserInfo>() {
                    @Override
                    public RimaUserManager.UserInfo createInstance(Type type) {
                        return theManager.new UserInfo();
                    }
                })
                .create().fromJson(result.Response, RimaUserManager.UserInfo.class);

        // Gson yields null for an empty body, and HasErrors is a Boolean object, so
        // Boolean.TRUE.equals counts a missing flag as no error.
        if (objUser == null || Boolean.TRUE.equals(objUser.HasErrors)) {
            txtMessage.setText(objUser != null ? objUser.ErrMessage : "The server gave no answer.");
            return;
        }

        // RememberMe is forced to true before saving, so the stored user is always the remembered
        // kind.
        objUser.RememberMe = true;
        theManager.new PrefManager().SavePrefrences(objUser);

        Intent intent = new Intent(this, Tracker.class);
        // CLEAR_TOP drops any screens above an existing Tracker, and the Firstlogin extra tells
        // Tracker that this start comes from a fresh sign-in; finish keeps Back from returning
        // here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("Firstlogin", true);
        startActivity(intent);
        finish();
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so
     * onLoginAnswer can change views directly.
     */
    private class LoginTask extends AsyncTask<Void, Void, RimaNetworkResponse> {

        private final RimaUserManager.LoginRequest mRequest;

        LoginTask(RimaUserManager.LoginRequest theRequest) {
            mRequest = theRequest;
        }

        @Override
        protected RimaNetworkResponse doInBackground(Void... params) {
            return RimaSendHttp.Post(LOGIN_URI, mRequest);
        }

        @Override
        protected void onPostExecute(RimaNetworkResponse result) {
            onLoginAnswer(result);
        }
    }
}
