package com.andrognito.flashbar.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.andrognito.flashbar.R;
import com.andrognito.flashbar.view.FbButton;
import com.andrognito.flashbar.view.FbProgress;

/**
 * Holds typed references to the views of the flash_bar_view layout. Every view it binds must be
 * present, or bind throws.
 */
public final class FlashBarViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout fbContent;

  @NonNull
  public final ImageView fbIcon;

  @NonNull
  public final FbProgress fbLeftProgress;

  @NonNull
  public final TextView fbMessage;

  @NonNull
  public final FbButton fbNegativeAction;

  @NonNull
  public final FbButton fbPositiveAction;

  @NonNull
  public final FbButton fbPrimaryAction;

  @NonNull
  public final FbProgress fbRightProgress;

  @NonNull
  public final LinearLayout fbRoot;

  @NonNull
  public final LinearLayout fbSecondaryActionContainer;

  @NonNull
  public final TextView fbTitle;

  private FlashBarViewBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout fbContent,
      @NonNull ImageView fbIcon, @NonNull FbProgress fbLeftProgress, @NonNull TextView fbMessage,
      @NonNull FbButton fbNegativeAction, @NonNull FbButton fbPositiveAction,
      @NonNull FbButton fbPrimaryAction, @NonNull FbProgress fbRightProgress,
      @NonNull LinearLayout fbRoot, @NonNull LinearLayout fbSecondaryActionContainer,
      @NonNull TextView fbTitle) {
    this.rootView = rootView;
    this.fbContent = fbContent;
    this.fbIcon = fbIcon;
    this.fbLeftProgress = fbLeftProgress;
    this.fbMessage = fbMessage;
    this.fbNegativeAction = fbNegativeAction;
    this.fbPositiveAction = fbPositiveAction;
    this.fbPrimaryAction = fbPrimaryAction;
    this.fbRightProgress = fbRightProgress;
    this.fbRoot = fbRoot;
    this.fbSecondaryActionContainer = fbSecondaryActionContainer;
    this.fbTitle = fbTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FlashBarViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no parent layout params and is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FlashBarViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attach set to false. Attaching happens separately below, so bind always
    // receives the inflated root rather than the parent.
    View root = inflater.inflate(R.layout.flash_bar_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FlashBarViewBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching. A break out of this block then reports the first
    // view that was not found.
    missingId: {
      id = R.id.fbContent;
      LinearLayout fbContent = ViewBindings.findChildViewById(rootView, id);
      if (fbContent == null) {
        break missingId;
      }

      id = R.id.fbIcon;
      ImageView fbIcon = ViewBindings.findChildViewById(rootView, id);
      if (fbIcon == null) {
        break missingId;
      }

      id = R.id.fbLeftProgress;
      FbProgress fbLeftProgress = ViewBindings.findChildViewById(rootView, id);
      if (fbLeftProgress == null) {
        break missingId;
      }

      id = R.id.fbMessage;
      TextView fbMessage = ViewBindings.findChildViewById(rootView, id);
      if (fbMessage == null) {
        break missingId;
      }

      id = R.id.fbNegativeAction;
      FbButton fbNegativeAction = ViewBindings.findChildViewById(rootView, id);
      if (fbNegativeAction == null) {
        break missingId;
      }

      id = R.id.fbPositiveAction;
      FbButton fbPositiveAction = ViewBindings.findChildViewById(rootView, id);
      if (fbPositiveAction == null) {
        break missingId;
      }

      id = R.id.fbPrimaryAction;
      FbButton fbPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (fbPrimaryAction == null) {
        break missingId;
      }

      id = R.id.fbRightProgress;
      FbProgress fbRightProgress = ViewBindings.findChildViewById(rootView, id);
      if (fbRightProgress == null) {
        break missingId;
      }

      // The root view itself is fbRoot, so it needs no lookup. The cast throws ClassCastException
      // if the root is not a LinearLayout.
      LinearLayout fbRoot = (LinearLayout) rootView;

      id = R.id.fbSecondaryActionContainer;
      LinearLayout fbSecondaryActionContainer = ViewBindings.findChildViewById(rootView, id);
      if (fbSecondaryActionContainer == null) {
        break missingId;
      }

      id = R.id.fbTitle;
      TextView fbTitle = ViewBindings.findChildViewById(rootView, id);
      if (fbTitle == null) {
        break missingId;
      }

      return new FlashBarViewBinding((LinearLayout) rootView, fbContent, fbIcon, fbLeftProgress,
          fbMessage, fbNegativeAction, fbPositiveAction, fbPrimaryAction, fbRightProgress, fbRoot,
          fbSecondaryActionContainer, fbTitle);
    }
    // The id still holds the failed lookup's value, so the message names the exact missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
