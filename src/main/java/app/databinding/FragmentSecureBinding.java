/*
 * Binds a layout whose ConstraintLayout root contains a centred progress bar and a RecyclerView.
 * inflate builds the tree and defers to bind, which casts the root and then resolves the two
 * children by id, throwing on the first one missing. The layout field and rootView end up as the
 * same object.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

/**
 * A view binding class which references the layout XML file
 * {@code R.layout.fragment_secure} and holds the views with IDs in that layout. This class
 * handles casting to the appropriate view type.
 */
@SuppressWarnings("unused")
public final class FragmentSecureBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Refers to the same object as rootView, because bind passes the cast root for both arguments.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final ProgressBar progressBarCenter;

  @NonNull
  public final RecyclerView rvServerDetail;

  public FragmentSecureBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull ProgressBar progressBarCenter,
      @NonNull RecyclerView rvServerDetail) {
    this.rootView = rootView;
    this.layout = layout;
    this.progressBarCenter = progressBarCenter;
    this.rvServerDetail = rvServerDetail;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSecureBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout parameters here; the view is added to it only when
    // attachToParent is true, which then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_secure, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSecureBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // This cast runs before any lookup, so a root that is not a ConstraintLayout throws
      // ClassCastException before any missing-child check.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // If progressBarCenter is absent, the block is left with this id and rvServerDetail is never
      // looked up.
      id = R.id.progressBarCenter;
      ProgressBar progressBarCenter = ViewBindings.findChildViewById(rootView, id);
      if (progressBarCenter == null) {
        break missingId;
      }

      id = R.id.rvServerDetail;
      RecyclerView rvServerDetail = ViewBindings.findChildViewById(rootView, id);
      if (rvServerDetail == null) {
        break missingId;
      }

      return new FragmentSecureBinding((ConstraintLayout) rootView, layout, progressBarCenter,
          rvServerDetail);
    }
    // The message carries the resource name of whichever id was set last before the break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
