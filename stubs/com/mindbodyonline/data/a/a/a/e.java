// Stand-in for the app library's world-region loader (not available here): countries and provinces from the sales stand-in.
package com.mindbodyonline.data.a.a.a;

import com.android.volley.Response;
import com.mindbodyonline.android.api.sales.SalesServer;
import com.mindbodyonline.domain.WorldRegionCountry;
import com.mindbodyonline.domain.WorldRegionProvince;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class e {
    private static final e INSTANCE = new e();
    private final List<WorldRegionCountry> countries = new ArrayList<>();

    public static e b() { return INSTANCE; }

    // The cached countries, empty until loaded
    public List<WorldRegionCountry> e() { return countries; }

    // Index of the device locale's country in the list, -1 if absent
    public static int b(List<WorldRegionCountry> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCode().equalsIgnoreCase(Locale.getDefault().getCountry())) return i;
        }
        return -1;
    }

    public void a(Response.Listener<List<WorldRegionCountry>> listener, Response.ErrorListener errorListener) {
        SalesServer.answer(SalesServer::countries, list -> {
            countries.clear();
            countries.addAll(list);
            listener.onResponse(list);
        }, errorListener);
    }

    public void a(WorldRegionCountry country, Response.Listener<List<WorldRegionProvince>> listener,
                  Response.ErrorListener errorListener) {
        SalesServer.answer(() -> SalesServer.provinces(country.getCode()), listener, errorListener);
    }
}
