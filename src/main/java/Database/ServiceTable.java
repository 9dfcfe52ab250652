/*
 * Holds a service id, Arabic and English names and an image string, each set once in the
 * constructor and returned as given.
 */
package Database;

public class ServiceTable {
    String servicId,servicName_ar,servicName_en,servicImage;

    /**
     * Parameter order is id, Arabic name, English name, image; all four are Strings, so a
     * misordered call compiles unnoticed.
     */
    public ServiceTable(String servicId, String servicName_ar, String servicName_en, String servicImage) {
        this.servicId = servicId;
        this.servicName_ar = servicName_ar;
        this.servicName_en = servicName_en;
        this.servicImage = servicImage;
    }

    public String getServicId() {
        return servicId;
    }

    public String getServicName_ar() {
        return servicName_ar;
    }

    public String getServicName_en() {
        return servicName_en;
    }

    public String getServicImage() {
        return servicImage;
    }
}
