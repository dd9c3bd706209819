// Stand-in for the app library's user session (not available here): the user named by the sales stand-in's data.
package com.mindbodyonline.data.services;

import com.mindbodyonline.android.api.sales.SalesServer;
import com.mindbodyonline.domain.User;

public class UserSession {
    public static User getCurrentUser() {
        return SalesServer.data.user;
    }
}
