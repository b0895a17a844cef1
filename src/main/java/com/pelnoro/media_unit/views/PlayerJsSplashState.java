/*
 * Pairs a view with a parent ViewGroup in two public, mutable fields.
 */
package com.pelnoro.media_unit.views;

import android.view.View;
import android.view.ViewGroup;

public class PlayerJsSplashState
{
    public View view;
    public ViewGroup parentView;

    public PlayerJsSplashState(View view, ViewGroup parentView)
    {
        this.view = view;
        this.parentView = parentView;
    }
}
