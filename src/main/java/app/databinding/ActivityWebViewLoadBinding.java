/*
 * Holds typed references to a screen layout made of a ConstraintLayout root, a back image, a
 * progress bar, a title text view and a WebView. inflate creates the tree from the layout resource
 * and hands it to bind, which resolves the four children by id in a fixed order. It returns the
 * filled binding only when all four are found, and otherwise throws a NullPointerException naming
 * the first missing id.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

/**
 * A view binding class which references the layout XML file
 * {@code R.layout.activity_web_view_load} and holds the views with IDs in that layout. This class
 * handles casting to the appropriate view type.
 */
@SuppressWarnings("unused")
public final class ActivityWebViewLoadBinding {
  /**
   * The same view that inflate produced or that bind received; getRoot returns it for use as the
   * screen's content view.
   */
  @NonNull
  public final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final ProgressBar progressAnimation;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final WebView webView;

  public ActivityWebViewLoadBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivBack,
      @NonNull ProgressBar progressAnimation, @NonNull TextView tvTitle,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.ivBack = ivBack;
    this.progressAnimation = progressAnimation;
    this.tvTitle = tvTitle;
    this.webView = webView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWebViewLoadBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for a detached inflation: no parent supplies layout parameters and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWebViewLoadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here so that the add happens only through the explicit branch below; a
    // true attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_web_view_load, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWebViewLoadBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that is missing.
    int id;
    // With ivBack and progressAnimation found but tvTitle absent, the break leaves id equal to
    // R.id.tvTitle, and webView is never searched.
    missingId: {
      id = R.id.ivBack;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.progressAnimation;
      ProgressBar progressAnimation = ViewBindings.findChildViewById(rootView, id);
      if (progressAnimation == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException even after
      // every child was found.
      return new ActivityWebViewLoadBinding((ConstraintLayout) rootView, ivBack,
          progressAnimation, tvTitle, webView);
    }
    // The qualified resource name of the first missing id makes the failing view identifiable from
    // the exception text alone.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
