package com.renvodor.common.Views;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvodor.common.R;

/**
 * Behavior of a RelativeLayout that depends on the Toolbar.
 */

public class CustomBehavior extends CoordinatorLayout.Behavior<RelativeLayout> {


    private float imageWidth;
    private final Context context;


    /**
     * CoordinatorLayout uses the (Context, AttributeSet) constructor when the behavior is named in
     * layout XML. The image width is read once here.
     */
    public CustomBehavior(Context context, AttributeSet attrs) {

        this.context = context;
        init();
    }

    /**
     * Initialize the Behavior
     */

    private void init() {

        loadImageWidth();
    }

    /**
     * Loads the size of Image
     */

    private void loadImageWidth() {


        //Get Width of Toolbar Image from the dimension file
        imageWidth = context.getResources().getDimension(R.dimen.image_width);
    }

    /**
     * Returns true only for a Toolbar dependency, via isToolbarDependent.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        return isToolbarDependent(parent, child, dependency);
    }

    /**
     * Returns true for every dependency, whatever view it is.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, RelativeLayout child, View dependency) {
        return isAlwaysDependent(parent, child, dependency);
    }


    /**
     * True only when the dependency is a Toolbar
     */

    public boolean isToolbarDependent(CoordinatorLayout parent, RelativeLayout child, View dependency) {

        return dependency instanceof Toolbar;
    }

    /**
     * Always returns true
     */

    public boolean isAlwaysDependent(CoordinatorLayout parent, RelativeLayout child, View dependency) {

        return true;
    }
}
