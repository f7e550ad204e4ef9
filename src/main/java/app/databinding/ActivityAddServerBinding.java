package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.renritix.R;

/**
 * Typed holder for the views of R.layout.activity_add_server. Every field is non-null once bind()
 * returns.
 */
public final class ActivityAddServerBinding {
    /**
     * Same object as cvRootCustomServer; getRoot returns it.
     */
    public final CoordinatorLayout rootView;

    public final Button btnSave;

    /**
     * Holds the same object as rootView. bind() fills it from the root itself, not from a child
     * lookup. It is the view the screen passes to its snackbars.
     */
    public final CoordinatorLayout cvRootCustomServer;

    public final TextInputEditText etDns1;

    public final TextInputEditText etDns2;

    public final TextInputEditText etDnsv61;

    public final TextInputEditText etDnsv61Option;

    public final TextInputEditText etName;

    public final ImageView ivBack;

    /**
     * Covers the form while a server is checked and saved.
     */
    public final FrameLayout progressOverlay;

    public final Switch switchEnableIpv6;

    public final TextInputLayout tlDns1;

    public final TextInputLayout tlDns2;

    public final TextInputLayout tlDnsv61;

    public final TextInputLayout tlDnsv61Option;

    public final TextInputLayout tlName;

    public final TextView tvIpv6Hint;

    public final TextView tvTitle;

    /**
     * Nothing is checked here; only bind() ensures every argument is non-null.
     */
    public ActivityAddServerBinding(CoordinatorLayout rootView, Button btnSave, CoordinatorLayout cvRootCustomServer,
            TextInputEditText etDns1, TextInputEditText etDns2, TextInputEditText etDnsv61,
            TextInputEditText etDnsv61Option, TextInputEditText etName, ImageView ivBack,
            FrameLayout progressOverlay, Switch switchEnableIpv6, TextInputLayout tlDns1, TextInputLayout tlDns2,
            TextInputLayout tlDnsv61, TextInputLayout tlDnsv61Option, TextInputLayout tlName, TextView tvIpv6Hint,
            TextView tvTitle) {
        this.rootView = rootView;
        this.btnSave = btnSave;
        this.cvRootCustomServer = cvRootCustomServer;
        this.etDns1 = etDns1;
        this.etDns2 = etDns2;
        this.etDnsv61 = etDnsv61;
        this.etDnsv61Option = etDnsv61Option;
        this.etName = etName;
        this.ivBack = ivBack;
        this.progressOverlay = progressOverlay;
        this.switchEnableIpv6 = switchEnableIpv6;
        this.tlDns1 = tlDns1;
        this.tlDns2 = tlDns2;
        this.tlDnsv61 = tlDnsv61;
        this.tlDnsv61Option = tlDnsv61Option;
        this.tlName = tlName;
        this.tvIpv6Hint = tvIpv6Hint;
        this.tvTitle = tvTitle;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent. The root then gets no layout params from a container.
     */
    public static ActivityAddServerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null, or addView throws.
     */
    public static ActivityAddServerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach. The root is added here only when asked.
        View root = inflater.inflate(R.layout.activity_add_server, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Fails fast on a layout that lacks any required child. The exception names the first missing
     * id in the order below.
     */
    public static ActivityAddServerBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        missingId: {
            id = R.id.btnSave;
            // findChildViewById searches below rootView, never rootView itself. That is why
            // cvRootCustomServer is taken from the root and not looked up.
            Button btnSave = ViewBindings.findChildViewById(rootView, id);
            // id still holds R.id.btnSave, which is the name the exception will report.
            if (btnSave == null) {
                break missingId;
            }

            // cvRootCustomServer is the root view cast, not a searched child, so it cannot be
            // missing. A root that is not a CoordinatorLayout throws ClassCastException here.
            CoordinatorLayout cvRootCustomServer = (CoordinatorLayout) rootView;

            // The root cast runs only after btnSave is found, so a layout lacking btnSave reports
            // that even if its root has the wrong type.
            id = R.id.etDns1;
            // The found view is cast at this assignment; a view with this id but of another class
            // throws ClassCastException.
            TextInputEditText etDns1 = ViewBindings.findChildViewById(rootView, id);
            if (etDns1 == null) {
                break missingId;
            }

            id = R.id.etDns2;
            TextInputEditText etDns2 = ViewBindings.findChildViewById(rootView, id);
            if (etDns2 == null) {
                break missingId;
            }

            id = R.id.etDnsv61;
            TextInputEditText etDnsv61 = ViewBindings.findChildViewById(rootView, id);
            if (etDnsv61 == null) {
                break missingId;
            }

            id = R.id.etDnsv61Option;
            TextInputEditText etDnsv61Option = ViewBindings.findChildViewById(rootView, id);
            if (etDnsv61Option == null) {
                break missingId;
            }

            id = R.id.etName;
            TextInputEditText etName = ViewBindings.findChildViewById(rootView, id);
            if (etName == null) {
                break missingId;
            }

            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.progressOverlay;
            FrameLayout progressOverlay = ViewBindings.findChildViewById(rootView, id);
            if (progressOverlay == null) {
                break missingId;
            }

            // This must be an android.widget.Switch or a subclass; a switch of another class fails
            // the cast at this line.
            id = R.id.switchEnableIpv6;
            Switch switchEnableIpv6 = ViewBindings.findChildViewById(rootView, id);
            if (switchEnableIpv6 == null) {
                break missingId;
            }

            // Each TextInputLayout wraps the et field of the same name. Both ids are required.
            id = R.id.tlDns1;
            TextInputLayout tlDns1 = ViewBindings.findChildViewById(rootView, id);
            if (tlDns1 == null) {
                break missingId;
            }

            id = R.id.tlDns2;
            TextInputLayout tlDns2 = ViewBindings.findChildViewById(rootView, id);
            if (tlDns2 == null) {
                break missingId;
            }

            id = R.id.tlDnsv61;
            TextInputLayout tlDnsv61 = ViewBindings.findChildViewById(rootView, id);
            if (tlDnsv61 == null) {
                break missingId;
            }

            id = R.id.tlDnsv61Option;
            TextInputLayout tlDnsv61Option = ViewBindings.findChildViewById(rootView, id);
            if (tlDnsv61Option == null) {
                break missingId;
            }

            id = R.id.tlName;
            TextInputLayout tlName = ViewBindings.findChildViewById(rootView, id);
            if (tlName == null) {
                break missingId;
            }

            id = R.id.tvIpv6Hint;
            TextView tvIpv6Hint = ViewBindings.findChildViewById(rootView, id);
            if (tvIpv6Hint == null) {
                break missingId;
            }

            // With several views absent, only the first in this order is named. For example, a
            // layout missing etName and tvTitle reports etName.
            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // rootView is passed twice in effect: once as the root and once as cvRootCustomServer.
            return new ActivityAddServerBinding((CoordinatorLayout) rootView, btnSave, cvRootCustomServer, etDns1,
                    etDns2, etDnsv61, etDnsv61Option, etName, ivBack, progressOverlay, switchEnableIpv6, tlDns1,
                    tlDns2, tlDnsv61, tlDnsv61Option, tlName, tvIpv6Hint, tvTitle);
        }
        // The int id is turned into its resource name for the message. An unknown id throws
        // Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means a caller never gets a half-filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
