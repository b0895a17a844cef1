/*
 * Static helpers for Android view trees: collecting direct or recursive children, optionally
 * filtered by class or by visible-and-enabled state, walking up the parent chain, moving a view to
 * a new parent, toggling form controls, rendering a view to a bitmap and searching descendants.
 * The recursive collectors build depth-first lists where a group comes before its own descendants.
 * In the collectors that catch errors, an exception on one child only skips that child. A null
 * group yields an empty list.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class ViewEx {
    /**
     * Coordinates come from getLocationInWindow, so they are relative to the window, not the
     * screen; width and height are the current laid-out size, 0 before the first layout.
     */
    public static RectEx getRectOnScreenY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new RectEx(location[0], location[1], view.getWidth(), view.getHeight());
    }

    /**
     * A null view is ignored, but the view must already have layout params; reassigning them with
     * setLayoutParams makes the new size take effect on the next layout.
     */
    public static void setLayoutSize(View view, SizeEx size) {
        if (view == null) return;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        lp.width = size.w;
        lp.height = size.h;

        view.setLayoutParams(lp);
    }

    public static RadioGroup getRadioGroup(RadioButton button) {
        // Assumes the button's direct parent is a RadioGroup; any other parent makes the cast
        // throw ClassCastException, and a detached button gives null.
        return (RadioGroup) button.getParent();
    }

    public static List<RadioButton> getRadioButtons(RadioGroup radioGroup) {
        // Only direct children are returned; RadioButtons nested inside other layouts within the
        // group are missed.
        return getChildrenOfClass(radioGroup, RadioButton.class);
    }

    /**
     * Recursion enters every child ViewGroup whether or not it matches, and a matching group is
     * listed before its matching descendants. Example: for a LinearLayout holding a RadioGroup
     * with two RadioButtons, asking for RadioButton returns both buttons in index order.
     */
    public static <T> List<T> getRecursiveChildrenOfClass(ViewGroup view, Class<T> clazz) {
        List<T> items = new ArrayList<>();

        if (view != null) {
            int n = view.getChildCount();
            for (int i = 0; i < n; i++) {
                try {
                    View child = view.getChildAt(i);

                    if (clazz.isInstance(child)) {
                        items.add((T) child);
                    }

                    if (child instanceof ViewGroup) {
                        items.addAll(getRecursiveChildrenOfClass(((ViewGroup) child), clazz));
                    }
                } catch (Exception e) {
                }
            }
        }

        return items;
    }

    /**
     * Every descendant is added regardless of type and the cast to T is unchecked, so asking for a
     * narrower type than View fails only later, with ClassCastException, when an element is used.
     */
    public static <T> List<T> getRecursiveChildren(ViewGroup view) {
        List<T> items = new ArrayList<>();

        if (view != null) {
            int n = view.getChildCount();
            for (int i = 0; i < n; i++) {
                try {
                    View child = view.getChildAt(i);

                    items.add((T) child);

                    if (child instanceof ViewGroup) {
                        items.addAll(getRecursiveChildren(((ViewGroup) child)));
                    }
                } catch (Exception e) {
                }
            }
        }

        return items;
    }

    /**
     * Despite the name, focusability is not tested: only visible, enabled children are kept.
     * Recursion stops at any hidden or disabled group, so its descendants are excluded even when
     * they are visible themselves.
     */
    public static <T> List<T> getRecursiveFocusableChildren(ViewGroup view) {
        List<T> items = new ArrayList<>();

        if (view != null) {
            int n = view.getChildCount();
            for (int i = 0; i < n; i++) {
                try {
                    View child = view.getChildAt(i);

                    if (child.getVisibility() == View.VISIBLE && child.isEnabled()) {
                        items.add((T) child);

                        if (child instanceof ViewGroup) {
                            items.addAll(getRecursiveFocusableChildren(((ViewGroup) child)));
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return items;
    }

    public static void disableView(ViewGroup view) {
        // Button covers its subclasses such as CheckBox, RadioButton and Switch, and these and
        // Spinners are picked regardless of state. Only EditTexts that are currently enabled are
        // picked; focus is removed along with enabled state.
        List<View> items = ListsEx.filter(ViewEx.<View>getRecursiveChildren(view), (c) -> c instanceof Spinner || c instanceof Button || (c instanceof EditText && c.isEnabled()));
        if (ListsEx.isEmpty(items)) return;
        for (View c : items) {
            c.setEnabled(false);
            c.setFocusable(false);
            c.setFocusableInTouchMode(false);
        }
    }

    public static void enableView(ViewGroup view) {
        // Mirror of disableView. Only EditTexts that are currently disabled are picked, which
        // includes ones disabled by other code.
        List<View> items = ListsEx.filter(ViewEx.<View>getRecursiveChildren(view), (c) -> c instanceof Spinner || c instanceof Button || (c instanceof EditText && !c.isEnabled()));
        if (ListsEx.isEmpty(items)) return;
        for (View c : items) {
            c.setEnabled(true);
            c.setFocusable(true);
            c.setFocusableInTouchMode(true);
        }
    }

    /**
     * Direct children only, in child index order.
     */
    public static <T> List<T> getChildrenOfClass(ViewGroup view, Class<T> clazz) {
        List<T> items = new ArrayList<>();

        if (view != null) {
            int n = view.getChildCount();
            for (int i = 0; i < n; i++) {
                try {
                    if (clazz.isInstance(view.getChildAt(i))) {
                        items.add((T) view.getChildAt(i));
                    }
                } catch (Exception e) {
                }
            }
        }

        return items;
    }

    public static List<View> getChildren(ViewGroup view) {
        List<View> items = new ArrayList<>();

        if (view != null) {
            int n = view.getChildCount();
            for (int i = 0; i < n; i++) {
                items.add(view.getChildAt(i));
            }
        }

        return items;
    }

    public static List<View> getVisibleChildren(ViewGroup view) {
        // INVISIBLE and GONE children are both excluded.
        return ListsEx.filter(getChildren(view), (v) -> v.getVisibility() == View.VISIBLE);
    }

    /**
     * Throws ClassCastException when the ViewParent is not a ViewGroup.
     */
    public static View findViewByClass(ViewParent viewGroup, Class clazz) {
        return findViewByClass(((ViewGroup) viewGroup), clazz);
    }

    /**
     * Returns the first direct child, in index order, that is an instance of clazz; the search is
     * not recursive and gives null when nothing matches.
     */
    public static View findViewByClass(ViewGroup viewGroup, Class clazz) {
        for (View v : getChildren(viewGroup)) {
            if (clazz.isInstance(v)) return v;
        }
        return null;
    }

    /**
     * Tests the given node and then climbs parent by parent. A node without a parent returns null
     * before it is tested, so the topmost node of the chain is never returned.
     */
    public static <T> T getParentOfClass(ViewParent view, Class clazz) {
        if (view == null) return null;
        if (view.getParent() == null) return null;
        try {
            if (clazz.isInstance(view)) return (T) view;
        } catch (Exception e) {
            // ignore to allow us to continue looking up the parent chain
        }
        return getParentOfClass(view.getParent(), clazz);
    }

    /**
     * The search starts at the view's parent, so the view itself is never returned.
     */
    public static <T> T getParentOfClass(View view, Class clazz) {
        return getParentOfClass(view.getParent(), clazz);
    }

    public static void addView(ViewGroup parent, View view) {
        try {
            ViewGroup currentParent = ((ViewGroup) view.getParent());
            // Re-adding to the same parent is skipped. Otherwise the view is detached first,
            // because ViewGroup.addView throws IllegalStateException for a view that already has a
            // parent.
            if (currentParent != parent) {
                if (currentParent != null) {
                    currentParent.removeView(view);
                }
                parent.addView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bitmap uses the view's current size; the background, or plain white when there is none,
     * is drawn first and the view on top. Returns null when creation fails, for example when width
     * or height is 0 before layout.
     */
    public static Bitmap getBitmapFromView(View v) {
        try {
            Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnedBitmap);
            Drawable bgDrawable = v.getBackground();
            if (bgDrawable != null) {
                bgDrawable.draw(canvas);
            } else {
                canvas.drawColor(Color.WHITE);
            }
            v.draw(canvas);
            return returnedBitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns true if any descendant is an instance of hasAnyCls. The search only descends into
     * child groups that the predicate accepts.
     */
    public static boolean hasAny(ViewGroup root, Class<?> hasAnyCls, Predicate<View> predicate) {
        // The class check runs before the predicate, so a matching group is found even when the
        // predicate would reject it. Any exception makes the whole search return false.
        try {
            for (View v : getChildren(root)) {
                if (hasAnyCls.isInstance(v)) return true;
                if (v instanceof ViewGroup && predicate.apply(v)) {
                    if (hasAny((ViewGroup) v, hasAnyCls, predicate)) return true;
                }
            }
        } catch (Exception e) {
            // ignore
        }

        return false;
    }
}
