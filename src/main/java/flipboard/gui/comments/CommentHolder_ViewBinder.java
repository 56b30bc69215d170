/*
 * Binds a comment row's holder to its layout. bind looks up each required view and stores it on
 * the holder, wires debounced click handlers for the avatar, the username and the two vote
 * toggles, then copies colours, an avatar size and display strings from resources. The unbinder
 * keeps the four clicked views so unbind can detach their listeners as well as null the holder's
 * fields. The vote handlers read holder state at tap time (comment, voteListener, actionsView and
 * the opposite toggle), so that state must be set before the row can be tapped.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.model.Commentary;
import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import android.widget.ImageView;
import android.widget.TextView;

public class CommentHolder_ViewBinder<T extends CommentHolder> implements ViewBinder<T> {
  @Override public Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    // One local view is reused for every lookup; each result is stored on the holder or the
    // unbinder before the next lookup overwrites it.
    View view;
    view = finder.findRequiredView(source, R.id.comment_avatar, "field 'avatarImageView' and method 'onAvatarClick'");
    target.avatarView = finder.castView(view, R.id.comment_avatar, "field 'avatarImageView'", ImageView.class);
    // Kept on the unbinder so unbind can remove this view's click listener.
    unbinder.avatarTarget = view;
    // Avatar and username taps both call openAuthorSection. The debouncing base drops a second tap
    // that arrives before the main thread has re-enabled clicks.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openAuthorSection();
      }
    });
    view = finder.findRequiredView(source, R.id.comment_username, "field 'usernameTextView' and method 'onAvatarClick'");
    target.usernameView = finder.castView(view, R.id.comment_username, "field 'usernameTextView'", TextView.class);
    unbinder.usernameTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openAuthorSection();
      }
    });
    // Body, actions, timestamp and response header get no listeners, so the unbinder records no
    // view for them.
    view = finder.findRequiredView(source, R.id.comment_body, "field 'commentBodyTextView'");
    target.bodyView = finder.castView(view, R.id.comment_body, "field 'commentBodyTextView'", TextView.class);
    view = finder.findRequiredView(source, R.id.comment_actions, "field 'commentActionsTextView'");
    target.actionsView = finder.castView(view, R.id.comment_actions, "field 'commentActionsTextView'", TextView.class);
    view = finder.findRequiredView(source, R.id.comment_timestamp, "field 'timestampTextView'");
    target.timestampView = finder.castView(view, R.id.comment_timestamp, "field 'timestampTextView'", TextView.class);
    view = finder.findRequiredView(source, R.id.comment_response_header, "field 'commentResponseHeader'");
    target.responseHeaderView = finder.castView(view, R.id.comment_response_header, "field 'commentResponseHeader'", FLTextView.class);
    // The description names both the field and its click method, and both appear in the error if
    // the view is missing.
    view = finder.findRequiredView(source, R.id.comment_action_upvote, "field 'upvoteToggle' and method 'upVoteComment'");
    target.upvoteToggle = finder.castView(view, R.id.comment_action_upvote, "field 'upvoteToggle'", FLChameleonToggleButton.class);
    unbinder.upvoteTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The opposite toggle is cleared first, so after any vote tap at most one of the two
        // toggles stays checked.
        target.downvoteToggle.setChecked(false);
        // The new state is the inverse of the current one. Tapping a checked upvote unchecks it
        // and reports vote NONE with action "cancel_upvote". Tapping an unchecked upvote reports
        // UP with "upvote".
        boolean isChecked = !target.upvoteToggle.isChecked();
        target.upvoteToggle.setChecked(isChecked);
        Commentary.CommentVote vote = isChecked ? Commentary.CommentVote.UP : Commentary.CommentVote.NONE;
        // The actions text is rebuilt from the new vote before the listener is told, so the row is
        // updated even if the listener does nothing with the view.
        target.actionsView.setText(target.buildVoteText(vote));
        target.voteListener.onVote(target.comment, vote, isChecked ? "upvote" : "cancel_upvote");
      }
    });
    view = finder.findRequiredView(source, R.id.comment_action_downvote, "field 'downvoteToggle' and method 'downVoteComment'");
    target.downvoteToggle = finder.castView(view, R.id.comment_action_downvote, "field 'downvoteToggle'", FLChameleonToggleButton.class);
    unbinder.downvoteTarget = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // Mirrors the upvote handler: it clears upvote and flips downvote, then reports DOWN with
        // "downvote" or NONE with "cancel_downvote".
        target.upvoteToggle.setChecked(false);
        boolean isChecked = !target.downvoteToggle.isChecked();
        target.downvoteToggle.setChecked(isChecked);
        Commentary.CommentVote vote = isChecked ? Commentary.CommentVote.DOWN : Commentary.CommentVote.NONE;
        target.actionsView.setText(target.buildVoteText(vote));
        target.voteListener.onVote(target.comment, vote, isChecked ? "downvote" : "cancel_downvote");
      }
    });
    view = finder.findRequiredView(source, R.id.comment_service_icon, "field 'serviceIconView'");
    target.serviceIconView = finder.castView(view, R.id.comment_service_icon, "field 'serviceIconView'", FLMediaView.class);
    // Resources are read only after all the views are found. Colours go through Utils.getColor
    // with the context's theme, so theme-dependent colour resources resolve against the source's
    // theme.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    target.defaultTextColor = Utils.getColor(res, theme, R.color.text_dark);
    target.selectedTextColor = Utils.getColor(res, theme, R.color.items_selected);
    target.highlightColor = Utils.getColor(res, theme, 2131820869);
    target.avatarSize = res.getDimensionPixelSize(R.dimen.content_drawer_avatar_size);
    target.replyText = res.getString(R.string.comments_reply_action);
    target.separator = res.getString(R.string.separator_commas);
    target.responseText = res.getString(R.string.toc_comment);
    target.upvoteText = res.getString(R.string.toc_reshare_upvote);
    target.downvoteText = res.getString(R.string.toc_reshare_downvote);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends CommentHolder> implements Unbinder {
    private T target;

    View avatarTarget;

    View usernameTarget;

    View upvoteTarget;

    View downvoteTarget;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // target is nulled at the end, so a second unbind throws here before touching any field.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.avatarView = null;
      target.usernameView = null;
      target.bodyView = null;
      target.actionsView = null;
      target.timestampView = null;
      target.responseHeaderView = null;
      target.upvoteToggle = null;
      target.downvoteToggle = null;
      target.serviceIconView = null;

      // Listeners are detached from the recorded views because each anonymous handler captured the
      // holder. The recorded views are then dropped.
      avatarTarget.setOnClickListener(null);
      avatarTarget = null;
      usernameTarget.setOnClickListener(null);
      usernameTarget = null;
      upvoteTarget.setOnClickListener(null);
      upvoteTarget = null;
      downvoteTarget.setOnClickListener(null);
      downvoteTarget = null;

      target = null;
    }
  }
}
