/*
 * Stand-in for Synth (soft-UI buttons): SynthImageButton, here a plain ImageButton.
 */
package club.cred.synth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Synth's own XML attributes are ignored; only ImageButton's apply.
 */
public class SynthImageButton extends ImageButton {

    public SynthImageButton(Context context) {
        super(context);
    }

    public SynthImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SynthImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
