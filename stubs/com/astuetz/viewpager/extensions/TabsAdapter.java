// Small replacement for android-viewpagerextensions' tab factory: one tab view per page.
package com.astuetz.viewpager.extensions;

import android.view.View;

public interface TabsAdapter {
    View getView(int position);
}
