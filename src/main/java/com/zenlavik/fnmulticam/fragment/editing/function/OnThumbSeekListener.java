/*
 * Reports a ThumbSeekBar thumb move, with both thumbs' progress after clamping to the allowed gap.
 */
package com.zenlavik.fnmulticam.fragment.editing.function;

public interface OnThumbSeekListener {
    void onStartThumbChanged(ThumbSeekBar thumbSeekBar, int startThumbProgress, int endThumbProgress);

    void onEndThumbChanged(ThumbSeekBar thumbSeekBar, int startThumbProgress, int endThumbProgress);
}
