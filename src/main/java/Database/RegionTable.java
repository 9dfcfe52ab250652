/*
 * Holds a region id, its Arabic and English names and an image string, all fixed at construction
 * and read through getters.
 */
package Database;

public class RegionTable {

    String RegionId, RegionName_ar, RegionName_en, RegionImage;


    /**
     * The fields start with capitals and the parameters do not, so the assignments need no this;
     * giving a field its parameter's exact name would turn the line into a self-assignment.
     */
    public RegionTable(String regionId, String regionName_ar, String regionName_en, String regionImage) {
        RegionId = regionId;
        RegionName_ar = regionName_ar;
        RegionName_en = regionName_en;
        RegionImage = regionImage;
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
}
