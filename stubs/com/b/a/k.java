// Stand-in for the promo-offer SDK's feature: reference (b) and value (a).
package com.b.a;

public interface k {
    String a();

    String b();
}
