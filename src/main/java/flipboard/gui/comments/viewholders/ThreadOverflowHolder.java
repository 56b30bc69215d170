/*
 * Shows the count of comments hidden in a collapsed thread as one RecyclerView row.
 * ThreadOverflowObject marks where that row sits in the commentary list and carries the count.
 * setOverflowCount writes the count into the text view as a plain decimal number.
 */
package flipboard.gui.comments.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.flapresponse.CommentaryObject;

public class ThreadOverflowHolder extends RecyclerView.ViewHolder {

    OnThreadOverflowClickListener listener;

    TextView overflowCountView;

    public ThreadOverflowHolder(OnThreadOverflowClickListener listener, View itemView) {
        super(itemView);
        this.listener = listener;
        ButterKnife.bind(this, itemView);
    }

    public final void setOverflowCount(int count){
        overflowCountView.setText(String.valueOf(count));
    }

    public static class ThreadOverflowObject implements CommentaryObject {
        /**
         * Defaults to 0, so an object whose count is never set displays 0 once passed to
         * setOverflowCount.
         */
        public int count = 0;

        @Override
        public int getCommentaryType() {
            return 3;
        }

        @Override
        public CommentaryResult.Item getCommentaryResultItem() {
            return null;
        }

        @Override
        public Commentary getComment() {
            return null;
        }
    }

    public interface OnThreadOverflowClickListener {
        void onOverflowClick();
    }
}
