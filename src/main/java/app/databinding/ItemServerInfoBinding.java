/*
 * Binds a list-item layout: a ConstraintLayout root holding an arrow image, two text views for a
 * server's name and address, and a separator view. inflate builds the tree and calls bind, which
 * casts the root, then resolves four children in a fixed order and throws a NullPointerException
 * naming the first missing id. The layout field is the root itself, so layout and rootView point
 * to one object.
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
 * {@code R.layout.item_server_info} and holds the views with IDs in that layout. This class
 * handles casting to the appropriate view type.
 */
@SuppressWarnings("unused")
public final class ItemServerInfoBinding {
  @NonNull
  public final ConstraintLayout rootView;

  /**
   * Same object as rootView; bind hands the cast root in for both.
   */
  @NonNull
  public final ConstraintLayout layout;

  @NonNull
  public final ImageView ivRight;

  @NonNull
  public final TextView tvServerAddress;

  @NonNull
  public final TextView tvServerName;

  /**
   * Typed as a plain View, so any view class with this id satisfies the lookup.
   */
  @NonNull
  public final View viewLineDnsChanger;

  public ItemServerInfoBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout layout, @NonNull ImageView ivRight,
      @NonNull TextView tvServerAddress, @NonNull TextView tvServerName,
      @NonNull View viewLineDnsChanger) {
    this.rootView = rootView;
    this.layout = layout;
    this.ivRight = ivRight;
    this.tvServerAddress = tvServerAddress;
    this.tvServerName = tvServerName;
    this.viewLineDnsChanger = viewLineDnsChanger;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that attaching is controlled only by attachToParent below; a
    // true flag with a null parent fails at addView.
    View root = inflater.inflate(R.layout.item_server_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerInfoBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    missingId: {
      // The root is cast before the lookups, so a non-ConstraintLayout root fails with
      // ClassCastException rather than a missing-view message.
      ConstraintLayout layout = (ConstraintLayout) rootView;

      // Order matters for reporting: with ivRight and tvServerAddress present and tvServerName
      // missing, id is left as R.id.tvServerName and viewLineDnsChanger is not searched.
      id = R.id.ivRight;
      ImageView ivRight = ViewBindings.findChildViewById(rootView, id);
      if (ivRight == null) {
        break missingId;
      }

      id = R.id.tvServerAddress;
      TextView tvServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvServerAddress == null) {
        break missingId;
      }

      id = R.id.tvServerName;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.viewLineDnsChanger;
      View viewLineDnsChanger = ViewBindings.findChildViewById(rootView, id);
      if (viewLineDnsChanger == null) {
        break missingId;
      }

      return new ItemServerInfoBinding((ConstraintLayout) rootView, layout, ivRight, tvServerAddress,
          tvServerName, viewLineDnsChanger);
    }
    // For the case above, the exception text reads "Missing required view with ID: " followed by
    // the qualified name ending in ":id/tvServerName".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
