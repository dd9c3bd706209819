// Stand-in for the sales API's payment method model (not available here).
package com.mindbodyonline.android.api.sales.model.payments;

import com.mindbodyonline.android.util.JsonUtils;

import java.math.BigDecimal;
import java.util.Objects;

public class PaymentMethod {
    private String uniqueIdentifier, type, cardType, cardLastFour, expirationYear;
    private int expirationMonth;
    private BigDecimal balance, amount;
    private boolean consumerMode;

    public String getUniqueIdentifier() { return uniqueIdentifier; }
    public void setUniqueIdentifier(String id) { uniqueIdentifier = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardLastFour() { return cardLastFour; }
    public void setCardLastFour(String lastFour) { cardLastFour = lastFour; }
    public int getExpirationMonth() { return expirationMonth; }
    public void setExpirationMonth(int month) { expirationMonth = month; }
    public String getExpirationYear() { return expirationYear; }
    public void setExpirationYear(String year) { expirationYear = year; }
    public BigDecimal getBalance() { return balance; }
    public void setBalance(BigDecimal balance) { this.balance = balance; }
    public BigDecimal getAmount() { return amount; }
    public boolean isConsumerMode() { return consumerMode; }

    public boolean isCreditCard() {
        return "CreditCard".equals(type);
    }

    // A copy carrying the given amount (null for none)
    public PaymentMethod copy(BigDecimal amount) {
        PaymentMethod p = JsonUtils.fromJson(JsonUtils.toJson(this), PaymentMethod.class);
        p.amount = amount;
        return p;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PaymentMethod && Objects.equals(uniqueIdentifier, ((PaymentMethod) o).uniqueIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(uniqueIdentifier);
    }
}
