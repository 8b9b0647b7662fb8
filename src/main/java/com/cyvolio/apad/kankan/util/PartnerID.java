/*
 * Returns a fixed integer partner id through a static getter.
 */
package com.cyvolio.apad.kankan.util;

public class PartnerID {

	private static final int PARTNER_ID_SELF = 1343225857;

    public static int getPartnerId()
    {
    	return PARTNER_ID_SELF;
    }


}
