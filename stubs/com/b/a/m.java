// Stand-in for the promo-offer SDK's offer: its features (c) and parameters (b).
package com.b.a;

import java.util.Map;

public interface m {
    Iterable<k> c();

    Map<String, Object> b();
}
