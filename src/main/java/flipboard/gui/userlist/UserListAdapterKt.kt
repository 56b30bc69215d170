package flipboard.gui.userlist

/**
 * Marks the synthetic link that renders the follower count row.
 */
@JvmField val followerCountSubhead = "magazineFollowerCount"
// The value for this subhead is used as a display name if no name is provided.
val userSubhead = "user"
/**
 * Subhead of the shared loading row. It is matched in getItemViewType.
 */
val loadingRowSubhead = "loadingRow"
/**
 * View types must be distinct because onCreateViewHolder and onBindViewHolder both dispatch on
 * them.
 */
val loadingRowType = 0
val followerCountType = 1
val userRowType = 2
