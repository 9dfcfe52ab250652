package com.prinobex.syanh.syanhbaytak;

/**
 * Region row with _ar and _en name variants and an image. check is the row's checked state; the
 * list adapters change it in place.
 */
public class RegionItem {



    String RegionId;
    String RegionName_ar;
    String RegionName_en;
    String RegionImage;
    boolean check;

    public RegionItem(String regionId, String regionName_ar, String regionName_en, String regionImage, boolean check) {
        RegionId = regionId;
        RegionName_ar = regionName_ar;
        RegionName_en = regionName_en;
        RegionImage = regionImage;
        this.check = check;
    }

    public String getRegionId() {
        return RegionId;
    }

    public String getRegionName_ar() {
        return RegionName_ar;
    }

    public String getRegionName_en() {
        return RegionName_en;
    }

    public String getRegionImage() {
        return RegionImage;
    }

    public boolean isCheck() {
        return check;
    }
}
