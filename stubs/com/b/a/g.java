// Stand-in for the promo-offer SDK's error.
package com.b.a;

public class g {
}
