/*
 * Pairs a user id with a region id, one link per instance, readable through getters.
 */
package Database;

public class User_Region_Table {

    String user_region_userId,user_region_regionId;

    /**
     * This package-private no-argument constructor leaves both ids null, so getters on such an
     * instance return null.
     */
    User_Region_Table(){

    }

    public User_Region_Table(String user_region_userId, String user_region_regionId) {
        this.user_region_userId = user_region_userId;
        this.user_region_regionId = user_region_regionId;
    }

    public String getUser_region_userId() {
        return user_region_userId;
    }

    public String getUser_region_regionId() {
        return user_region_regionId;
    }
}
