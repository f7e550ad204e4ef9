/*
 * Binds the views of the activity_server_speed layout into one object of typed, final references.
 * Both inflate methods end in bind, which first casts the root to ConstraintLayout and then
 * searches for six children by id in the order written, throwing on the first one absent. The root
 * is held twice, as rootView and as rootLayout.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

public final class ActivityServerSpeedBinding {
    public final ConstraintLayout rootView;

    /**
     * Set by bind to the root itself, not found by id, so through bind it is always the same
     * object as rootView.
     */
    public final ConstraintLayout rootLayout;

    public final ImageView ivBack;

    public final ImageView ivFilter;

    public final ImageView ivRefresh;

    public final ProgressBar progressBarCenter;

    public final RecyclerView rvServerSpeed;

    public final TextView tvTitle;

    public ActivityServerSpeedBinding(ConstraintLayout rootView, ConstraintLayout rootLayout, ImageView ivBack,
            ImageView ivFilter, ImageView ivRefresh, ProgressBar progressBarCenter, RecyclerView rvServerSpeed,
            TextView tvTitle) {
        this.rootView = rootView;
        this.rootLayout = rootLayout;
        this.ivBack = ivBack;
        this.ivFilter = ivFilter;
        this.ivRefresh = ivRefresh;
        this.progressBarCenter = progressBarCenter;
        this.rvServerSpeed = rvServerSpeed;
        this.tvTitle = tvTitle;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityServerSpeedBinding inflate(LayoutInflater inflater) {
        // No parent: the root gets no container layout parameters and is not attached.
        return inflate(inflater, null, false);
    }

    public static ActivityServerSpeedBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches; parent only supplies layout parameters, and the manual
        // addView below needs parent to be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_server_speed, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityServerSpeedBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        missingId: {
            // The cast is the very first step, so a root that is not a ConstraintLayout throws
            // ClassCastException before any child is searched and never yields the missing-view
            // message.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ivFilter;
            ImageView ivFilter = ViewBindings.findChildViewById(rootView, id);
            if (ivFilter == null) {
                break missingId;
            }

            id = R.id.ivRefresh;
            ImageView ivRefresh = ViewBindings.findChildViewById(rootView, id);
            if (ivRefresh == null) {
                break missingId;
            }

            id = R.id.progressBarCenter;
            ProgressBar progressBarCenter = ViewBindings.findChildViewById(rootView, id);
            if (progressBarCenter == null) {
                break missingId;
            }

            id = R.id.rvServerSpeed;
            RecyclerView rvServerSpeed = ViewBindings.findChildViewById(rootView, id);
            if (rvServerSpeed == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The repeated cast cannot fail, since the one at the start of the block already
            // succeeded.
            return new ActivityServerSpeedBinding((ConstraintLayout) rootView, rootLayout, ivBack, ivFilter, ivRefresh,
                    progressBarCenter, rvServerSpeed, tvTitle);
        }
        // Only a break reaches here, so id holds the first absent child's id; a missing
        // rvServerSpeed, for example, gives a message ending in id/rvServerSpeed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
