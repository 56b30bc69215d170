/*
 * Shows a grid of related magazines as one row in a RecyclerView of commentary entries, capped at
 * two rows. RelatedMagazinesObject wraps the magazine list so it can sit among the other
 * CommentaryObject entries, and bindMagazines hands that list to the grid.
 */
package flipboard.gui.comments.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.gui.StaticMagazineGrid;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.Magazine;
import flipboard.model.flapresponse.CommentaryObject;

import java.util.List;

public class RelatedMagazinesHolder extends RecyclerView.ViewHolder {

    StaticMagazineGrid magazineGrid;

    public RelatedMagazinesHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Reapplies the two-row limit on every bind, then hands the list to the grid as given.
     */
    public final void bindMagazines(List<Magazine> magazines) {
        magazineGrid.setMaxRows(2);
        magazineGrid.setMagazines(magazines);
    }

    public static class RelatedMagazinesObject implements CommentaryObject {
        public List<Magazine> magazines;

        public RelatedMagazinesObject(List<Magazine> magazines) {
            this.magazines = magazines;
        }

        @Override
        public int getCommentaryType() {
            // Constant type code for this row kind; the overflow and reply-button objects return 3
            // and 5.
            return 4;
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
}
