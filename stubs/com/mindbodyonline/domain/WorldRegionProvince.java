// Stand-in for the app library's province model (not available here).
package com.mindbodyonline.domain;

public class WorldRegionProvince {
    private String code, name;

    public String getCode() { return code; }
    public String getName() { return name; }
}
