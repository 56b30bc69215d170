/*
 * User account data that may come wrapped. get() returns the nested userInfo when present,
 * otherwise this object. empty() checks states on whichever object get() picked.
 */
package flipboard.model;

import java.util.List;
import java.util.Map;

public class UserInfo extends FlapObjectResult {
    public boolean privateProfile;

    public int userid;
    public String name;
    public boolean hasToc = true;

    public Map<String, Object> experiments;
    public List<UserService> myServices;
    public List<UserService> myReadLaterServices;

    public UserStatistics userState;
    public List<UserState.State> states;
    public List<Magazine> magazines;

    public UserInfo userInfo;

    public UserInfo() {
    }

    public UserInfo get() {
        return userInfo != null ? userInfo : this;
    }

    public boolean empty() {
        UserInfo userInfo = get();
        // True when states is null or has no entries. UserState(UserInfo) reads states.get(0), so
        // it needs this to be false.
        return userInfo.states == null || userInfo.states.size() == 0;
    }
}
