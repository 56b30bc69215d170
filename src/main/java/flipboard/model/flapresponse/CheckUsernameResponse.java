/*
 * Response carrying a username and an available flag for it, on top of the inherited status
 * fields.
 */
package flipboard.model.flapresponse;

public class CheckUsernameResponse extends FlipboardBaseResponse {
    public boolean available;
    public String  username;
}
