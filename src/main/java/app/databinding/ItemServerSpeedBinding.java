/*
 * Binds a list-item layout showing one server's name, address, status and a millisecond figure,
 * with a progress bar and three plain spacer and separator views. inflate creates the tree from
 * the layout resource and passes it to bind, which looks up eight children by id in declaration
 * order. A binding is returned only when all eight are found; otherwise bind throws a
 * NullPointerException naming the first missing id. The root is cast only at construction time,
 * after every lookup has succeeded.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

/**
 * A view binding class which references the layout XML file
 * {@code R.layout.item_server_speed} and holds the views with IDs in that layout. This class
 * handles casting to the appropriate view type.
 */
@SuppressWarnings("unused")
public final class ItemServerSpeedBinding {
  /**
   * The tree's outer view as returned by getRoot; the eight child fields are all found beneath it.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ProgressBar progressBarSpeed;

  @NonNull
  public final TextView tvServerAddress;

  @NonNull
  public final TextView tvServerMilliSecond;

  @NonNull
  public final TextView tvServerName;

  @NonNull
  public final TextView tvServerStatus;

  /**
   * Held as a plain View, as are viewSpaceLeft and viewSpaceRight, so these three lookups accept
   * any view class with the matching id.
   */
  @NonNull
  public final View viewLineDnsChanger;

  @NonNull
  public final View viewSpaceLeft;

  @NonNull
  public final View viewSpaceRight;

  public ItemServerSpeedBinding(@NonNull ConstraintLayout rootView,
      @NonNull ProgressBar progressBarSpeed, @NonNull TextView tvServerAddress,
      @NonNull TextView tvServerMilliSecond, @NonNull TextView tvServerName,
      @NonNull TextView tvServerStatus, @NonNull View viewLineDnsChanger,
      @NonNull View viewSpaceLeft, @NonNull View viewSpaceRight) {
    this.rootView = rootView;
    this.progressBarSpeed = progressBarSpeed;
    this.tvServerAddress = tvServerAddress;
    this.tvServerMilliSecond = tvServerMilliSecond;
    this.tvServerName = tvServerName;
    this.tvServerStatus = tvServerStatus;
    this.viewLineDnsChanger = viewLineDnsChanger;
    this.viewSpaceLeft = viewSpaceLeft;
    this.viewSpaceRight = viewSpaceRight;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemServerSpeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Layout parameters come from parent when one is given, while the view is only added to parent
    // when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.item_server_speed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemServerSpeedBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // Eight lookups run in this order; if the first seven succeed and viewSpaceRight is absent, id
    // holds R.id.viewSpaceRight at the break, and a gap earlier in the list stops the remaining
    // searches.
    missingId: {
      id = R.id.progressBarSpeed;
      ProgressBar progressBarSpeed = ViewBindings.findChildViewById(rootView, id);
      if (progressBarSpeed == null) {
        break missingId;
      }

      id = R.id.tvServerAddress;
      TextView tvServerAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvServerAddress == null) {
        break missingId;
      }

      id = R.id.tvServerMilliSecond;
      TextView tvServerMilliSecond = ViewBindings.findChildViewById(rootView, id);
      if (tvServerMilliSecond == null) {
        break missingId;
      }

      id = R.id.tvServerName;
      TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
      if (tvServerName == null) {
        break missingId;
      }

      id = R.id.tvServerStatus;
      TextView tvServerStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvServerStatus == null) {
        break missingId;
      }

      id = R.id.viewLineDnsChanger;
      View viewLineDnsChanger = ViewBindings.findChildViewById(rootView, id);
      if (viewLineDnsChanger == null) {
        break missingId;
      }

      id = R.id.viewSpaceLeft;
      View viewSpaceLeft = ViewBindings.findChildViewById(rootView, id);
      if (viewSpaceLeft == null) {
        break missingId;
      }

      id = R.id.viewSpaceRight;
      View viewSpaceRight = ViewBindings.findChildViewById(rootView, id);
      if (viewSpaceRight == null) {
        break missingId;
      }

      // Unlike the two bindings that cast before any lookup, the cast here happens last, so a
      // missing child is reported even when the root has the wrong type.
      return new ItemServerSpeedBinding((ConstraintLayout) rootView, progressBarSpeed,
          tvServerAddress, tvServerMilliSecond, tvServerName, tvServerStatus, viewLineDnsChanger,
          viewSpaceLeft, viewSpaceRight);
    }
    // The qualified name, such as one ending in ":id/viewSpaceRight", is appended to a fixed
    // prefix to form the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
