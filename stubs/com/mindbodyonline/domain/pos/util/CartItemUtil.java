// Stand-in for the app library's cart item helper (not available here).
package com.mindbodyonline.domain.pos.util;

import com.mindbodyonline.android.api.sales.model.pos.cart.Cart;
import com.mindbodyonline.android.api.sales.model.pos.cart.CartItem;
import com.mindbodyonline.android.api.sales.model.pos.packages.CartPackage;

public class CartItemUtil {
    // True when the cart holds items that are not part of the package
    public static boolean hasOneTimeItems(Cart cart, CartPackage cartPackage) {
        for (CartItem item : cart.getItems()) {
            if (!Long.valueOf(cartPackage.getCatalogPackage().getId()).equals(item.getPackageId())) return true;
        }
        return false;
    }
}
