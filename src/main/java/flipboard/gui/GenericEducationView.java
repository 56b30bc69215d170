/*
 * Abstract frame that inflates a shared education layout into itself, binds its child views and
 * sends clicks on the background and the button to its own onClick; subclasses fill the views from
 * item in bindItem, which setItem calls right after storing the item.
 */
package flipboard.gui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.app.R;

public abstract class GenericEducationView<E> extends FrameLayout implements View.OnClickListener {

    protected E item;

    protected FLTextView titleView;
    protected FLTextView bodyView;
    protected FLMediaView backgroundView;
    protected FLButton buttonView;
    protected ImageView headerIconView;

    public GenericEducationView(Context context) {
        super(context, null, 0);
        ButterKnife.bind(View.inflate(getContext(), R.layout.generic_education_view, this));
        backgroundView.setOnClickListener(this);
        buttonView.setOnClickListener(this);
    }

    public abstract void bindItem();

    public final void setItem(E item) {
        this.item = item;
        bindItem();
    }
}
