// Stand-in for the app library's country model (not available here).
package com.mindbodyonline.domain;

public class WorldRegionCountry {
    private String code, name;

    public String getCode() { return code; }
    public String getName() { return name; }

    @Override
    public String toString() {
        return name;
    }
}
