// Stand-in for the app library's local gift card record (not available here).
package com.mindbodyonline.domain.dataModels;

public class GiftCard {
    private String name, number, businessName;
    private double amount, balance;
    private int siteID, userId;

    public void setName(String name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
    public void setBusinessName(String businessName) { this.businessName = businessName; }
    public void setAmount(double amount) { this.amount = amount; }
    public void setBalance(double balance) { this.balance = balance; }
    public void setSiteID(int siteID) { this.siteID = siteID; }
    public void setUserId(int userId) { this.userId = userId; }
}
