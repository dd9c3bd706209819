// Stand-in for the sales API's billing info model (not available here).
package com.mindbodyonline.android.api.sales.model.payments;

public class BillingInfo {
    private String name;
    private Address address;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Address getAddress() { return address; }
    public void setAddress(Address address) { this.address = address; }
}
