/*
 * Holds one sub-service row: its id, image, Arabic and English names, and a serviceId; nothing
 * here checks that this serviceId matches any other record.
 */
package Database;

public class SubServiceTable {
    String subServiceId,subServiceImage,subServiceName_ar,subServiceName_en,serviceId;

    /**
     * The image comes before the two names here, unlike ServiceTable and RegionTable where it
     * comes last, so a call copied from those classes can misplace arguments without a compile
     * error.
     */
    public SubServiceTable(String subServiceId, String subServiceImage, String subServiceName_ar, String subServiceName_en, String serviceId) {
        this.subServiceId = subServiceId;
        this.subServiceImage = subServiceImage;
        this.subServiceName_ar = subServiceName_ar;
        this.subServiceName_en = subServiceName_en;
        this.serviceId = serviceId;
    }

    public String getSubServiceId() {
        return subServiceId;
    }

    public String getSubServiceImage() {
        return subServiceImage;
    }

    public String getSubServiceName_ar() {
        return subServiceName_ar;
    }

    public String getSubServiceName_en() {
        return subServiceName_en;
    }

    public String getServiceId() {
        return serviceId;
    }
}
