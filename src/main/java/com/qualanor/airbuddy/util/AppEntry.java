/*
 * Holds one launchable app's label, icon, selection flag and launch intent, with equality and
 * hashing built from the label and the launched component's class name, so entries for the same
 * app match even when icon, selection or intent flags differ.
 */
package com.qualanor.airbuddy.util;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public class AppEntry {
    public CharSequence label;
    public Drawable icon;
    boolean selected;
    Intent launchIntent;

    /**
     * Replaces any earlier intent with a fresh MAIN/LAUNCHER intent aimed at the component, and
     * overwrites its flags rather than adding to them.
     */
    public final void setLaunchComponent(ComponentName cname, int flags) {
        this.launchIntent = new Intent(Intent.ACTION_MAIN);
        this.launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        this.launchIntent.setComponent(cname);
        this.launchIntent.setFlags(flags);
    }

    public void setSelected(boolean isSelected) {
        this.selected = isSelected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public Intent getLaunchIntent() {
        return this.launchIntent;
    }

    public final void setLaunchIntent(Intent intent) {
        this.launchIntent = intent;
    }

    // Equality is based on the label and the class name of the launched component
    @Override
    public boolean equals(Object object) {
        boolean equals;

        if (this == object) {
            equals = true;
        } else if (object instanceof AppEntry) {
            final AppEntry that = (AppEntry) object;
            // Needs a label and a launch intent with a component on both entries, since each is
            // dereferenced without a null check.
            equals = this.label.equals(that.label)
                    && this.launchIntent.getComponent().getClassName()
                    .equals(that.launchIntent.getComponent().getClassName());

        } else {
            equals = false;
        }

        return equals;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Uses the same two fields as equals, so equal entries hash alike: label hash h and
        // class-name hash c give 31*h + c.
        int result = (label == null) ? 0 : label.hashCode();
        result = prime * result + ((launchIntent
                .getComponent().getClassName() == null) ? 0 :
                launchIntent.getComponent().getClassName().hashCode());
        return result;
    }
}
