package com.draravia;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Part of the host, set in robolectric.properties: Robolectric's spinner calls its listener on every
 * setSelection, Android only when the position changes. MainActivity selects the waiter again from
 * inside its listener, which Android takes as no change and the plain shadow as a loop.
 */
@Implements(AbsSpinner.class)
public class ShadowSpinnerOnChange extends ShadowAbsSpinner {
    @RealObject AbsSpinner spinner;

    @ForType(AbsSpinner.class)
    interface Real {
        @Direct void setSelection(int position);
    }

    @Implementation
    @Override
    protected void setSelection(int position) {
        boolean changed = position != spinner.getSelectedItemPosition();
        reflector(Real.class, spinner).setSelection(position);
        if (changed) super.setSelection(position);
    }
}
