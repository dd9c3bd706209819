/*
 * Holds a stored card's expiry, number field and billing details as strings for the API's JSON.
 * Only the expiry and the number field can be read back; the holder and address fields are
 * write-only here.
 */
package com.weldaza.fma.model;

public class ClientCreditCard {
    private String expMonth, expYear, lastFour, cardHolder, address, city, state, postalCode;

    public String getExpMonth() { return expMonth; }
    public void setExpMonth(String expMonth) { this.expMonth = expMonth; }
    public String getExpYear() { return expYear; }
    public void setExpYear(String expYear) { this.expYear = expYear; }
    // The app sends the whole card number here; the server keeps the last four digits
    public String getLastFour() { return lastFour; }
    public void setLastFour(String lastFour) { this.lastFour = lastFour; }
    public void setCardHolder(String cardHolder) { this.cardHolder = cardHolder; }
    public void setAddress(String address) { this.address = address; }
    public void setCity(String city) { this.city = city; }
    public void setState(String state) { this.state = state; }
    public void setPostalCode(String postalCode) { this.postalCode = postalCode; }
}
