package com.galdador.wjs2018;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost and its TabSpec run their own code under Robolectric, whose built-in shadows keep
 * tabs in a list and lay their indicators over the tab content instead of into the TabWidget.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /**
     * An empty shadow for TabSpec too, so its real methods run instead of Robolectric's built-in
     * ones.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
