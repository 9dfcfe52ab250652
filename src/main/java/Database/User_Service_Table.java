/*
 * Pairs a user id with a service id, one link per instance; the fields are package-private, so
 * other classes in this package can read or change them directly.
 */
package Database;

public class User_Service_Table {
    /*
user_service_userId, user_service_serviceId
     */
     String user_service_userId,user_service_serviceId;

     /**
      * Leaves both ids null and is visible only inside the package; callers outside it must use
      * the two-argument constructor.
      */
     User_Service_Table(){

     }

     public User_Service_Table(String user_service_userId, String user_service_serviceId) {
        this.user_service_userId = user_service_userId;
        this.user_service_serviceId = user_service_serviceId;
    }


    public String getUser_service_userId() {
        return user_service_userId;
    }

    public String getUser_service_serviceId() {
        return user_service_serviceId;
    }
}
