/*
 * Binds the views of the activity_info layout into one object of typed, final references. Both
 * inflate methods end in bind, which searches for eleven children by id in the order written and
 * throws on the first one absent, so a returned binding holds no null child. The root must be a
 * ConstraintLayout, which a cast checks only once every child is found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

public final class ActivityInfoBinding {
    public final ConstraintLayout rootView;

    /**
     * Filled from the child whose id is btnGetStatedNow; the field name and the layout id are
     * spelled differently, so searching the layout for the field name finds nothing.
     */
    public final Button btnGetStartedNow;

    /**
     * A nested ConstraintLayout found by its own id, separate from rootView.
     */
    public final ConstraintLayout cvInfo;

    public final ImageView ivInfo;

    public final ImageView ivInternet;

    public final ImageView ivLogo;

    public final ImageView ivNoAdd;

    public final ImageView ivProtection;

    public final TextView tvInternet;

    public final TextView tvNoAdd;

    public final TextView tvProtection;

    public final TextView tvSimple;

    public ActivityInfoBinding(ConstraintLayout rootView, Button btnGetStartedNow, ConstraintLayout cvInfo,
            ImageView ivInfo, ImageView ivInternet, ImageView ivLogo, ImageView ivNoAdd, ImageView ivProtection,
            TextView tvInternet, TextView tvNoAdd, TextView tvProtection, TextView tvSimple) {
        this.rootView = rootView;
        this.btnGetStartedNow = btnGetStartedNow;
        this.cvInfo = cvInfo;
        this.ivInfo = ivInfo;
        this.ivInternet = ivInternet;
        this.ivLogo = ivLogo;
        this.ivNoAdd = ivNoAdd;
        this.ivProtection = ivProtection;
        this.tvInternet = tvInternet;
        this.tvNoAdd = tvNoAdd;
        this.tvProtection = tvProtection;
        this.tvSimple = tvSimple;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityInfoBinding inflate(LayoutInflater inflater) {
        // With no parent, the root is inflated without container layout parameters and is not
        // attached.
        return inflate(inflater, null, false);
    }

    public static ActivityInfoBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Attaching is never left to the inflater; parent only supplies layout parameters here,
        // and when attachToParent is true the root is added by hand, which needs a non-null
        // parent.
        View root = inflater.inflate(R.layout.activity_info, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityInfoBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        missingId: {
            // If this child is missing, the exception message carries the resource name
            // btnGetStatedNow, not the field name.
            id = R.id.btnGetStatedNow;
            Button btnGetStartedNow = ViewBindings.findChildViewById(rootView, id);
            if (btnGetStartedNow == null) {
                break missingId;
            }

            id = R.id.cvInfo;
            ConstraintLayout cvInfo = ViewBindings.findChildViewById(rootView, id);
            if (cvInfo == null) {
                break missingId;
            }

            id = R.id.ivInfo;
            ImageView ivInfo = ViewBindings.findChildViewById(rootView, id);
            if (ivInfo == null) {
                break missingId;
            }

            id = R.id.ivInternet;
            ImageView ivInternet = ViewBindings.findChildViewById(rootView, id);
            if (ivInternet == null) {
                break missingId;
            }

            id = R.id.ivLogo;
            ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
            if (ivLogo == null) {
                break missingId;
            }

            id = R.id.ivNoAdd;
            ImageView ivNoAdd = ViewBindings.findChildViewById(rootView, id);
            if (ivNoAdd == null) {
                break missingId;
            }

            id = R.id.ivProtection;
            ImageView ivProtection = ViewBindings.findChildViewById(rootView, id);
            if (ivProtection == null) {
                break missingId;
            }

            id = R.id.tvInternet;
            TextView tvInternet = ViewBindings.findChildViewById(rootView, id);
            if (tvInternet == null) {
                break missingId;
            }

            id = R.id.tvNoAdd;
            TextView tvNoAdd = ViewBindings.findChildViewById(rootView, id);
            if (tvNoAdd == null) {
                break missingId;
            }

            id = R.id.tvProtection;
            TextView tvProtection = ViewBindings.findChildViewById(rootView, id);
            if (tvProtection == null) {
                break missingId;
            }

            id = R.id.tvSimple;
            TextView tvSimple = ViewBindings.findChildViewById(rootView, id);
            if (tvSimple == null) {
                break missingId;
            }

            // The cast throws ClassCastException when the root is some other ViewGroup type;
            // because it comes last, a missing child is reported before a wrong root type.
            return new ActivityInfoBinding((ConstraintLayout) rootView, btnGetStartedNow, cvInfo, ivInfo, ivInternet,
                    ivLogo, ivNoAdd, ivProtection, tvInternet, tvNoAdd, tvProtection, tvSimple);
        }
        // Only reached through a break, so id is the first absent child's id, turned into a
        // readable package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
