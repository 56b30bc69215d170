/*
 * Binds typed items to list or spinner rows. getView and getDropDownView reuse a recycled row when
 * one is passed in, and otherwise ask the subclass to create one. Then they always pass the item
 * at that position and the row to bindView. Drop-down rows use the normal row layout unless
 * createDropDownView is overridden.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * <p> Generified version of {@link BaseAdapter}. </p>
 */
public abstract class BindableAdapter<T> extends BaseAdapter {

    /**
     * Built once from the constructor's context and handed to every createView and
     * createDropDownView call.
     */
    private final LayoutInflater inflater;

    public BindableAdapter(final Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = createView(this.inflater, parent);
            // A subclass that returns null from createView fails here, before bindView would touch
            // a null row.
            if (convertView == null) {
                throw new IllegalStateException("newView result must not be null.");
            }
        }
        bindView(getItem(position), convertView);
        return convertView;
    }

    @Override
    public final View getDropDownView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = createDropDownView(this.inflater, parent);
            if (convertView == null) {
                throw new IllegalStateException("newDropDownView result must not be null.");
            }
        }
        bindView(getItem(position), convertView);
        return convertView;
    }

    @Override
    public abstract T getItem(final int position);

    public abstract void bindView(final T item, final View view);

    public abstract View createView(final LayoutInflater inflater, final ViewGroup parent);

    public View createDropDownView(final LayoutInflater inflater, final ViewGroup parent) {
        return createView(inflater, parent);
    }
}
