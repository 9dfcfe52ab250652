/*
 * Holds one rating row as six strings that the constructor sets and the getters read back. The
 * fields are package-private, so code in the same package can also read or change them directly.
 * Nothing is parsed: the cost, percent and time stay text exactly as given.
 */
package com.prinobex.syanh.syanhbaytak;

public class RatingItem {

    String finishTime;
    String serviceName;
    String serviceCost;
    String ratingText;
    String ratingPercent;
    String serviceImage;

    public RatingItem(String finishTime, String serviceName, String serviceCost, String ratingText, String ratingPercent, String serviceImage) {
        this.finishTime = finishTime;
        this.serviceName = serviceName;
        this.serviceCost = serviceCost;
        this.ratingText = ratingText;
        this.ratingPercent = ratingPercent;
        this.serviceImage = serviceImage;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceCost() {
        return serviceCost;
    }

    public String getRatingText() {
        return ratingText;
    }

    public String getRatingPercent() {
        return ratingPercent;
    }

    public String getServiceImage() {
        return serviceImage;
    }
}
