// Stand-in for the promo-offer SDK's failure reason.
package com.b.a;

public class j {
}
