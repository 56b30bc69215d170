/*
 * Shows a fragment's list of user links in a RecyclerView, with an optional follower-count row and
 * an optional trailing loading row. The adapter owns no data of its own: it reads the fragment's
 * links, hasMore flag, user id, name and follower count each time the RecyclerView asks for a
 * count, a type or a bind, so the fragment must update those fields and then notify the adapter.
 */
package flipboard.gui.section;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;

class UserListAdapter extends RecyclerView.Adapter {
    /**
     * Passed to each follow button and to section opening on row click.
     */
    private String fromSource;
    private UserListFragment fragment;

    public UserListAdapter(final UserListFragment fragment, String fromSource) {
        this.fragment = fragment;
        this.fromSource = fromSource;
    }

    @Override
    public final int getItemCount() {
        // One extra slot is added after the links while more can be loaded, e.g. 3 links with
        // hasMore gives 4 rows, the last being the loading row.
        int count = fragment.links.size();
        if (fragment.hasMore) {
            count++;
        }
        return count;
    }

    private FeedSectionLink getItem(final int position) {
        // Returns null for the extra slot past the links, so callers must check the position or
        // view type first.
        return (position < fragment.links.size()) ? fragment.links.get(position) : null;
    }

    @Override
    public final long getItemId(final int position) {
        // The id is the position itself, so an item's id changes whenever rows before it are
        // inserted or removed.
        return position;
    }

    // View types: 0 = user row, 1 = loading row, 2 = follower count header
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        // Stays null for any type other than 0, 1 or 2; getItemViewType only ever yields those
        // three.
        RecyclerView.ViewHolder rvh = null;
        switch (type) {
            case 0: {
                final View v = LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_list_header, parent, false);
                rvh = new UserRowViewHolder(v);
                break;
            }
            case 1: {
                final View v = LayoutInflater.from(fragment.getContext()).inflate(R.layout.content_drawer_row_follower_count, parent, false);
                rvh = new LoadingRowViewHolder(v);
                break;
            }
            case 2: {
                final View v = LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_list_row, parent, false);
                rvh = new FollowerCountViewHolder(v);
                break;
            }
        }
        return rvh;
    }

    @Override
    public final int getItemViewType(int position) {
        if (position < fragment.links.size()) {
            // A link whose subhead is the marker string becomes the follower-count row rather than
            // a user row, e.g. 3 links with hasMore at position 3 yields 1.
            return "magazineFollowerCount".equals(getItem(position).subhead) ? 2 : 0;
        }
        return 1;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Type 1 has nothing to bind, so the loading row keeps its inflated content.
        switch (holder.getItemViewType()) {
            case 0: {
                final FeedSectionLink link = getItem(position);
                UserRowViewHolder uvh = (UserRowViewHolder) holder;
                // Kept on the holder so the click listener set in its constructor opens whichever
                // link was bound last.
                uvh.link = link;
                uvh.title.setText(link.title);
                uvh.title.setVerifiedType(link.verifiedType);
                AndroidUtil.setTextOrGone(uvh.description, link.description);
                Load.createLoader(uvh.image.getContext()).circleCrop().placeholder(R.drawable.avatar_default).load(link.image).into(uvh.image);
                uvh.followButton.setSection(FlipboardManager.INSTANCE.getUser().getSectionForLink(link));
                uvh.followButton.setFrom(fromSource);
                break;
            }
            case 2: {
                String counterText;
                // When the list belongs to the signed-in user the text omits the name; otherwise
                // the owner's full name is formatted in.
                if (fragment.userId.equals(FlipboardManager.INSTANCE.getUser().uid)) {
                    // A count of exactly 1 picks the singular string; any other count, including
                    // 0, uses the format that takes the number.
                    counterText = (fragment.authorFollowerCount == 1) ? FlipboardApplication.instance.getString(R.string.follower_count_one) :
                        Format.format(FlipboardApplication.instance.getString(R.string.follower_count_format), fragment.authorFollowerCount);
                } else {
                    counterText = (fragment.authorFollowerCount == 1) ?
                        Format.format(FlipboardApplication.instance.getString(R.string.follower_count_owner_one_format), fragment.userFullName) :
                        Format.format(FlipboardApplication.instance.getString(R.string.follower_count_owner_format), fragment.authorFollowerCount, fragment.userFullName);
                }
                ((FollowerCountViewHolder) holder).headerLabel.setText(counterText);
                break;
            }
        }
    }

    class LoadingRowViewHolder extends RecyclerView.ViewHolder {
        public LoadingRowViewHolder(View v) {
            super(v);
        }
    }

    class FollowerCountViewHolder extends RecyclerView.ViewHolder {
        public FLTextView headerLabel;

        public FollowerCountViewHolder(View headerView) {
            super(headerView);
            // Binding fills headerLabel from the inflated view, so the layout must contain the
            // matching view.
            ButterKnife.bind(this, headerView);
        }
    }

    class UserRowViewHolder extends RecyclerView.ViewHolder {
        UsernameTextView title;
        TextView description;
        ImageView image;
        ViewGroup buttonContainer;
        FollowButton followButton;
        FeedSectionLink link;

        public UserRowViewHolder(final View v) {
            super(v);
            // Fills the row's views before followButton is used on the next line; a missing view
            // in the layout would leave it null there.
            ButterKnife.bind(this, v);
            followButton.setInverted(false);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks before any bind, or on a follower-count link, do nothing.
                    if (link != null && !"magazineFollowerCount".equals(link.subhead)) {
                        ActivityUtil.openSectionLink(v.getContext(), link, fromSource);
                    }
                }
            });
        }
    }
}
