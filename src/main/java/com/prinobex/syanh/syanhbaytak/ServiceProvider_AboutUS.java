package com.prinobex.syanh.syanhbaytak;

/**
 * The provider's about screen, opened from MoreFragment: the same screen as AboutUS_Gen.
 */
public class ServiceProvider_AboutUS extends AboutUS_Gen {
}
