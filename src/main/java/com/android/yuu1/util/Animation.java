/*
 * Maps a direction code to a stock fragment transition: 3 gives the close transition and every
 * other value the open one, and the same transaction is returned for chaining.
 */
package com.android.yuu1.util;

import android.support.v4.app.FragmentTransaction;

/** Transitions for switching tab fragments: 2 moves on to a later tab, 3 back to an earlier one. */
public class Animation {
    public static FragmentTransaction changeV4FragmentAnimation(FragmentTransaction ft, int type) {
        return ft.setTransition(type == 3 ? FragmentTransaction.TRANSIT_FRAGMENT_CLOSE
                : FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
    }
}
