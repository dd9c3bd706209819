// Stand-in for the app library's local gift card store (not available here): keeps the cards in memory.
package com.mindbodyonline.data.services.local.dao;

import com.mindbodyonline.domain.dataModels.GiftCard;

import java.util.ArrayList;
import java.util.List;

public class GiftCardDao {
    private static final GiftCardDao INSTANCE = new GiftCardDao();
    private final List<GiftCard> cards = new ArrayList<>();

    public static GiftCardDao getInstance() {
        return INSTANCE;
    }

    public void save(GiftCard card) {
        cards.add(card);
    }
}
