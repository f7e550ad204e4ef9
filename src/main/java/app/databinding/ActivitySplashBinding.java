/*
 * Holds typed references to the splash layout's root ConstraintLayout, its logo image and three
 * text views. inflate builds the view tree and passes it to bind; bind can also be called on a
 * tree inflated elsewhere. bind looks up each of the four child ids in turn and throws on the
 * first one it cannot find, so a returned instance has no null fields.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

/**
 * A view binding class which references the layout XML file
 * {@code R.layout.activity_splash} and holds the views with IDs in that layout. This class handles
 * casting to the appropriate view type.
 */
@SuppressWarnings("unused")
public final class ActivitySplashBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final TextView tvDns;

  @NonNull
  public final TextView tvDnsChanger;

  @NonNull
  public final TextView tvFlex;

  public ActivitySplashBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivLogo,
      @NonNull TextView tvDns, @NonNull TextView tvDnsChanger, @NonNull TextView tvFlex) {
    this.rootView = rootView;
    this.ivLogo = ivLogo;
    this.tvDns = tvDns;
    this.tvDnsChanger = tvDnsChanger;
    this.tvFlex = tvFlex;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets parent supply layout parameters without adding
    // the view; when attachToParent is true, parent must be non-null for the add below.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups run in a fixed order, so if ivLogo exists but tvDns does not, id still holds
    // R.id.tvDns when the block is left and the error names tvDns.
    missingId: {
      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.tvDns;
      TextView tvDns = ViewBindings.findChildViewById(rootView, id);
      if (tvDns == null) {
        break missingId;
      }

      id = R.id.tvDnsChanger;
      TextView tvDnsChanger = ViewBindings.findChildViewById(rootView, id);
      if (tvDnsChanger == null) {
        break missingId;
      }

      id = R.id.tvFlex;
      TextView tvFlex = ViewBindings.findChildViewById(rootView, id);
      if (tvFlex == null) {
        break missingId;
      }

      // The cast assumes the layout's root element is a ConstraintLayout; any other root type
      // throws ClassCastException here.
      return new ActivitySplashBinding((ConstraintLayout) rootView, ivLogo, tvDns, tvDnsChanger,
          tvFlex);
    }
    // getResourceName gives the qualified form "package:id/entry", for example ending in
    // ":id/tvFlex", which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
