/*
 * Response that adds a list of Commentary entries, in contributors, to the inherited status
 * fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.Commentary;

import java.util.List;

public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> contributors;
}
