package Database;

/**
 * A user profile, written to users (providers) and clients_users (clients) under the user's uid.
 * Only the getters' values are stored: password and gender are not.
 */
public class UserTable {

    String userId,userName,userPhone,userEmail,password,gender,token;

    public UserTable(String userId, String userName, String userPhone, String userEmail, String password, String gender, String token) {
        this.userId = userId;
        this.userName = userName;
        this.userPhone = userPhone;
        this.userEmail = userEmail;
        this.password = password;
        this.gender = gender;
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserPhone() {
        return userPhone;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getToken() {
        return token;
    }
}
