// Stand-in for the sales API's catalog package model (not available here).
package com.mindbodyonline.android.api.sales.model.pos.packages;

import com.mindbodyonline.android.api.sales.model.pos.catalog.CatalogItem;

import java.math.BigDecimal;

public class CatalogPackage {
    private long id;
    private String name;
    private ContractTemplate contractTemplate;
    private CatalogItem[] items = {};
    private CatalogItem[] oneTimeItems = {}; // sold with the package, not part of it

    public long getId() { return id; }
    public String getName() { return name; }
    public ContractTemplate getContractTemplate() { return contractTemplate; }
    public CatalogItem[] getItems() { return items; }
    public CatalogItem[] getOneTimeItems() { return oneTimeItems; }

    public static class ContractTemplate {
        private String name, autopaySchedule;
        private BigDecimal autopayPrice;

        public String getName() { return name; }
        public String getAutopaySchedule() { return autopaySchedule; }
        public BigDecimal getAutopayPrice() { return autopayPrice; }
    }
}
