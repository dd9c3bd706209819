/*
 * Returns one shared session whatever context is passed, and builds every answer fresh on each
 * call. The locale is always US, the site id is the studio id from settings, and each Client is
 * new, holding the current user's client id and that site id as a string.
 */
package com.weldaza.fma.session;

import android.content.Context;

import com.weldaza.fma.Application;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.LocationMBOSettings;
import com.mindbodyonline.data.services.UserSession;

import java.util.Locale;

// The signed-in client is the user of the sales stand-in's data (sign-in is not rebuilt)
public class AppSession {

    private static final AppSession INSTANCE = new AppSession();

    public static AppSession getInstance(Context context) {
        return INSTANCE;
    }

    public LocationMBOSettings getLocationSettings() {
        return new LocationMBOSettings(Locale.US);
    }

    public int getSiteId() {
        return Application.getInstance().getSettings().getStudioID();
    }

    public Client getCurrentClient() {
        Client client = new Client();
        client.setId(UserSession.getCurrentUser().getClientId());
        // The site id is stored as a decimal string; for example, a studio id of 42 becomes "42".
        client.setSiteid(String.valueOf(getSiteId()));
        return client;
    }

    public Client getClientInfo() {
        return getCurrentClient();
    }
}
