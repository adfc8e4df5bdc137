/*
 * Single callback an implementer provides to receive the clicked View.
 */
package com.dorvivik.gamefront.walkthroughs.interfaces;

import android.view.View;

public interface IVideoClickHandler {
    public void contentDetailClickHandler(View v);
}
