/*
 * Response whose payload is a list of TocSection clusters.
 */
package flipboard.model;

import java.util.List;

public class TocClusterResponse extends FlapObjectResult {
    public List<TocSection> tocClusters;
}
