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
 * {@code R.layout.fragment_dns_flex} and holds the views with IDs in that layout. This class
 * handles casting to the appropriate view type.
 */
@SuppressWarnings("unused")
public final class FragmentDnsFlexBinding {
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBarCenter;

  @NonNull
  public final RecyclerView rvServerDetail;

  public FragmentDnsFlexBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBarCenter, @NonNull RecyclerView rvServerDetail) {
    this.rootView = rootView;
    this.progressBarCenter = progressBarCenter;
    this.rvServerDetail = rvServerDetail;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDnsFlexBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params here; the root is attached on the next line when
    // requested, so the returned binding always wraps the inflated root.
    View root = inflater.inflate(R.layout.fragment_dns_flex, parent, false);
    // attachToParent true with a null parent fails with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDnsFlexBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Lookups stop at the first absent view, and id still holds that view's id for the message
    // below.
    missingId: {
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

      // The root must be a ConstraintLayout or this cast throws ClassCastException.
      return new FragmentDnsFlexBinding((ConstraintLayout) rootView, progressBarCenter,
          rvServerDetail);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
