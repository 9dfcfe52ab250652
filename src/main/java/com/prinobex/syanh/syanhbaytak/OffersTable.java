/*
 * Value object for an offer as it is written. The constructor sets every field and the getters
 * only read them. offerTime is the only value that is not a String.
 */
package com.prinobex.syanh.syanhbaytak;

import java.util.Date;

/**
 * A provider's offer on an order, written to offers under an automatic id.
 */
public class OffersTable {

    String orderNum,spId,clientId;
    Date offerTime;
    /**
     * Note offer_desc here against offerDesc in OfferItem; the getter names differ the same way.
     */
    String expectedCost,expectedTime,offer_desc,visit_cost,assurance_time,offerStatus,fav;

    /**
     * Eleven positional arguments; apart from offerTime, all are Strings, so a swapped pair would
     * not be caught by the compiler.
     */
    public OffersTable(String orderNum, String spId, String clientId, Date offerTime, String expectedCost, String expectedTime, String offer_desc, String visit_cost, String assurance_time, String offerStatus, String fav) {
        this.orderNum = orderNum;
        this.spId = spId;
        this.clientId = clientId;
        this.offerTime = offerTime;
        this.expectedCost = expectedCost;
        this.expectedTime = expectedTime;
        this.offer_desc = offer_desc;
        this.visit_cost = visit_cost;
        this.assurance_time = assurance_time;
        this.offerStatus = offerStatus;
        this.fav = fav;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getSpId() {
        return spId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the stored Date itself, so a caller that mutates it changes this object too.
     */
    public Date getOfferTime() {
        return offerTime;
    }

    public String getExpectedCost() {
        return expectedCost;
    }

    public String getExpectedTime() {
        return expectedTime;
    }

    public String getOffer_desc() {
        return offer_desc;
    }

    public String getVisit_cost() {
        return visit_cost;
    }

    public String getAssurance_time() {
        return assurance_time;
    }

    public String getOfferStatus() {
        return offerStatus;
    }

    public String getFav() {
        return fav;
    }
}
