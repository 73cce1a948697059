// Stand-in for the promo-offer SDK's listener of automatic offers.
package com.b.a;

public interface e {
    void a(m offer);
}
