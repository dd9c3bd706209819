/*
 * Error listener that receives Volley's error, used by AddCardPresenter.createCart.
 */
package com.weldaza.fma.util;

import com.android.volley.VolleyError;

public interface ErrorCallbacks {

    interface ErrorListener {
        void onError(VolleyError error);
    }
}
