/*
 * Starts the client API server at the address in the app settings, then builds the add-card screen
 * and a checkout screen for product 101 in Robolectric. It lets each one settle and dumps its
 * title and visible text to standard output. The server is stopped in a finally block even if a
 * screen fails.
 */
package com.weldaza.fma;

import android.app.Activity;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.api.ClientApiServer;
import com.weldaza.fma.views.AddPaymentCardActivity;
import com.weldaza.fma.views.POSCheckoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The start: opens each screen in Robolectric through its intent factory and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        ClientApiServer.start(Application.getInstance().getSettings().getApiAddress());
        try {
            show(Robolectric.buildActivity(AddPaymentCardActivity.class,
                    AddPaymentCardActivity.createIntent(RuntimeEnvironment.getApplication(), null, false)).setup().get());
            show(Robolectric.buildActivity(POSCheckoutActivity.class,
                    POSCheckoutActivity.intentForProductId(RuntimeEnvironment.getApplication(), 101L, null, null, null)).setup().get());
        } finally {
            ClientApiServer.stop();
        }
    }

    private static void show(Activity activity) throws InterruptedException {
        // Fifty rounds of idling the main looper with 10 ms sleeps, about half a second, give
        // async responses time to arrive and be posted.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Views that are not visible are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextInputLayout prints as its hint in brackets, then its text, and its children are
        // not visited; empty text views print nothing.
        if (view instanceof TextInputLayout) System.out.println("[" + ((TextInputLayout) view).getHint() + "] "
                + ((TextInputLayout) view).getEditText().getText());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
