package com.weldaza.fma.model;

// A client of the app's API; only the fields an update of the stored card sends
public class Client {
    private String id;
    private String siteid;
    private ClientCreditCard clientCreditCard;

    public String getClientId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getSiteid() { return siteid; }
    public void setSiteid(String siteid) { this.siteid = siteid; }
    public ClientCreditCard getClientCreditCard() { return clientCreditCard; }
    public void setClientCreditCard(ClientCreditCard card) { clientCreditCard = card; }
}
