/*
 * Account summary read from JSON: user id, name, experiments, linked and read-later services, and
 * a StateRevisions object that holds a single user string.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;
import java.util.Map;

public class UserServices extends JsonSerializable {
    public int userid;
    public String name;
    public StateRevisions stateRevisions;

    public Map<String, Object> experiments;
    public List<UserService> myServices;

    public List<UserService> myReadLaterServices;

    public static class StateRevisions extends JsonSerializable {
        public String user;
    }
}
