/*
 * Stand-in for Synth (soft-UI buttons): SynthButton, here a plain Button.
 */
package club.cred.synth.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Synth's own XML attributes are ignored; only Button's apply.
 */
public class SynthButton extends Button {

    public SynthButton(Context context) {
        super(context);
    }

    public SynthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SynthButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
