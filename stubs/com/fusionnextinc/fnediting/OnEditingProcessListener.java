// Stand-in for the editing engine's progress callback (the engine is not served). Progress runs 0..100.
package com.fusionnextinc.fnediting;

public interface OnEditingProcessListener {
    void onEditingStart();

    void onEditingProgress(float progress);

    void onEditingSuccess();

    void onEditingFail();
}
