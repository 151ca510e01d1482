/*
 * Stand-in for androidx.databinding:viewbinding: ViewBinding, what a generated view binding class implements
 * (here the colour dialog's binding of com.skydoves:colorpickerview): it hands out its root view.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
