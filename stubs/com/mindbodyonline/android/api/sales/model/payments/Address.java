// Stand-in for the sales API's address model (not available here).
package com.mindbodyonline.android.api.sales.model.payments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Address {
    private List<String> street = new ArrayList<>();
    private String city, postalCode, stateCode, countryCode;

    public List<String> getStreet() { return street; }
    public void setStreet(String line) { street = Collections.singletonList(line); }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getPostalCode() { return postalCode; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
    public String getStateCode() { return stateCode; }
    public void setStateCode(String stateCode) { this.stateCode = stateCode; }
    public String getCountryCode() { return countryCode; }
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
}
