package flipboard.model;

import java.util.List;
import java.util.Map;

/**
 * The server's answer to a login, sign-up or user-state call: who the user is, their accounts and
 * magazines. Some calls nest it one level down, in [userInfo].
 */
public class UserInfo extends FlapObjectResult<Object> {
    public String userid;
    public boolean privateProfile;
    public boolean hasToc;
    public List<UserService> myServices;
    public List<Magazine> magazines;
    public Map<String, Object> experiments;
    public UserInfo userInfo;
    public LoginDetails loginDetails;
    /** The user's statistics (followers, flips …). */
    public Map<String, Object> userState;

    /** The user info proper: the nested one when the server wraps it, else this one. */
    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    /** Whether the answer carries no user at all. */
    public boolean empty() {
        return userid == null && myServices == null && magazines == null;
    }

    /** Why a login failed. */
    public static class LoginDetails {
        public int error;
    }
}
