/*
 * Plain holder for one offer row as the client sees it. The constructor sets every value once,
 * except fav. Fields are package-private, so classes in this package can read them or assign them
 * directly as well as through the getters.
 */
package com.prinobex.syanh.syanhbaytak;

/**
 * One offer shown to the client. fav is changed in place by the adapter when the client marks the
 * offer; orderTime is the order's stored value, passed on unchanged.
 */
public class OfferItem {

    String offerId;
    String offerTime;
    String expectedCost;
    String expectedTime;
    String offerDesc;
    String spId;
    String orderNum;
    String clientId;
    /**
     * A string flag rather than a boolean; getFav returns whatever was last assigned here.
     */
    String fav;
    String offerStatus;
    String assurance_time;
    String visit_cost;
    String spName;
    /**
     * Typed as Object, so it keeps whatever value the caller passed; readers must check or cast it
     * themselves.
     */
    Object orderTime;
    String eval_percent;

    /**
     * Fifteen positional arguments, all Strings except orderTime. Swapping two string arguments
     * still compiles, so callers must keep exactly this order.
     */
    public OfferItem(String offerId, String offerTime, String expectedCost, String expectedTime, String offerDesc, String spId, String orderNum, String clientId, String fav, String offerStatus, String assurance_time, String visit_cost, String spName, Object orderTime, String eval_percent) {
        this.offerId = offerId;
        this.offerTime = offerTime;
        this.expectedCost = expectedCost;
        this.expectedTime = expectedTime;
        this.offerDesc = offerDesc;
        this.spId = spId;
        this.orderNum = orderNum;
        this.clientId = clientId;
        this.fav = fav;
        this.offerStatus = offerStatus;
        this.assurance_time = assurance_time;
        this.visit_cost = visit_cost;
        this.spName = spName;
        this.orderTime = orderTime;
        this.eval_percent = eval_percent;
    }

    public String getOfferId() {
        return offerId;
    }

    public String getOfferTime() {
        return offerTime;
    }

    public String getExpectedCost() {
        return expectedCost;
    }

    public String getExpectedTime() {
        return expectedTime;
    }

    public String getOfferDesc() {
        return offerDesc;
    }

    public String getSpId() {
        return spId;
    }

    public String getOrderNum() {
        return orderNum;
    }

    public String getClientId() {
        return clientId;
    }

    public String getFav() {
        return fav;
    }

    public String getAssurance_time() {
        return assurance_time;
    }

    public String getVisit_cost() {
        return visit_cost;
    }

    public String getSpName() {
        return spName;
    }

    public Object getOrderTime() {
        return orderTime;
    }

    public String getEval_percent() {
        return eval_percent;
    }
}
