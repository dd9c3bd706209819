/*
 * Base activity that gives subclasses the app-wide settings from the Application singleton and the
 * session for this context.
 */
package com.weldaza.fma.views;

import android.support.v7.app.AppCompatActivity;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.AppSettings;
import com.weldaza.fma.session.AppSession;

public abstract class FMAActionBarActivity extends AppCompatActivity {

    public AppSettings getSettings() {
        return Application.getInstance().getSettings();
    }

    public AppSession getCredentialsManager() {
        return AppSession.getInstance(this);
    }
}
