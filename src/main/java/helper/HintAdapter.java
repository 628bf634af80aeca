package helper;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter whose last entry (a blank hint) is hidden from the list but can still be
 * selected by its position, e.g. setSelection(getCount()).
 */
public class HintAdapter extends ArrayAdapter<String> {

    public HintAdapter(Context context, List<String> objects, int layout) {
        super(context, layout, objects);
    }

    @Override
    public int getCount() {
        return super.getCount() - 1;
    }
}
