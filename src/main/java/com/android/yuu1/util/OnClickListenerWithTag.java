/*
 * Base for row click handlers: a subclass implements onClick and reads the Tag fixed at
 * construction through getTag, so one listener class serves every row.
 */
package com.android.yuu1.util;

import android.view.View;

/** A click listener that keeps the Tag (row position) it was made with. */
public abstract class OnClickListenerWithTag implements View.OnClickListener {
    private final Tag mTag;

    public OnClickListenerWithTag(Tag tag) {
        mTag = tag;
    }

    public Tag getTag() {
        return mTag;
    }
}
