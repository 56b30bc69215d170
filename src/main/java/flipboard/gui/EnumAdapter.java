package flipboard.gui;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * A spinner adapter over all the constants of an enum, in declaration order, shown by their toString().
 */
public class EnumAdapter<E extends Enum<E>> extends ArrayAdapter<E> {

    public EnumAdapter(Context context, Class<E> enumClass) {
        super(context, android.R.layout.simple_spinner_item, enumClass.getEnumConstants());
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    /** The enum constant shown at the position. */
    public E getEnumItem(int position) {
        return getItem(position);
    }
}
