// Stand-in for the promo-offer SDK's listener of offer codes from URLs: found, redeemed, failed.
package com.b.a;

public interface f {
    void a(String code);

    void a(String code, m offer);

    void a(String code, j reason, g error);
}
