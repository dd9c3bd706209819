// Stand-in for the app library's sign-in store (not available here): the user named by the sales stand-in's data.
package com.mindbodyonline.data.a;

import com.mindbodyonline.android.api.sales.SalesServer;
import com.mindbodyonline.domain.User;

public class a_2 {
    public static User b() {
        return SalesServer.data.user;
    }
}
