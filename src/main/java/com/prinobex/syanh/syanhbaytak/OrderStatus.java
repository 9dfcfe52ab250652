package com.prinobex.syanh.syanhbaytak;

/**
 * State of a timeline step: the current one, one still to come, or one done.
 */
public enum OrderStatus {
    ACTIVE, INACTIVE, COMPLETED
}
