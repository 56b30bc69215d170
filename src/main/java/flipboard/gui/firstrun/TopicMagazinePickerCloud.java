/*
 * A RecyclerView whose helpers read selection counts and the selected-topic map from a PickerList
 * and a set of shown topic keys. It also hands every touch to an optional listener before normal
 * dispatch. Because setOnTouchListener is overridden to keep the listener here, the listener sees
 * each event but cannot consume it.
 */
package flipboard.gui.firstrun;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import flipboard.gui.TopicTagView;
import flipboard.model.TopicInfo;

import java.util.Map;
import java.util.Set;

/**
 * Grid of topics to pick from.
 */
public class TopicMagazinePickerCloud extends RecyclerView {

    OnSelectedTopicsChangedListener topicsChangedListener;
    PickerList pickerList;
    Set<String> shownTopicKeys;
    private OnTouchListener touchListener;

    public void setOnSelectedTopicsChangedListener(OnSelectedTopicsChangedListener listener) {
        this.topicsChangedListener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        touchListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener != null) {
            // The listener's return value is ignored, and the event always goes on to
            // RecyclerView's dispatch.
            touchListener.onTouch(this, ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /* Convenience functions */

    public Map<String, TopicInfo> getSelectedTopics() {
        // Returns the PickerList's own map rather than a copy; pickerList must be assigned first.
        return pickerList.topics;
    }

    public int getShownTopicsCount() {
        // shownTopicKeys is not assigned in this class, so a caller must set it before this is
        // used.
        return shownTopicKeys.size();
    }

    public int getSearchResultsSelectedCount() {
        return pickerList.searchResultKeys.size();
    }

    protected TopicMagazinePickerCloud() {
        super(null);
    }

    public interface OnSelectedTopicsChangedListener {
    }

    class HeaderRowViewHolder extends ViewHolder {
        TextView titleView;
        TextView subtitleView;

        protected HeaderRowViewHolder() {
            super(null);
        }
    }

    class TopicRowViewHolder extends ViewHolder {
        TopicTagView topicView1;
        TopicTagView topicView2;
        TopicTagView topicView3;
        TopicTagView topicView4;

        protected TopicRowViewHolder() {
            super(null);
        }
    }
}
