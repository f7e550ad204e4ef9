/*
 * Binds the views of the activity_server_information layout into one object of typed, final
 * references. Both inflate methods end in bind, which searches for eighteen children by id in the
 * order written and throws on the first one absent, so a returned binding holds no null child. The
 * root is bound twice, as rootView and as rootLayout, and must be a ConstraintLayout. That cast
 * comes right after the btnActive lookup, so the order of checks decides which exception a
 * mismatched layout raises.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

public final class ActivityServerInformationBinding {
    public final ConstraintLayout rootView;

    public final Button btnActive;

    /**
     * Not a separate child: bind sets it to the root itself, so through bind it always refers to
     * the same object as rootView.
     */
    public final ConstraintLayout rootLayout;

    public final ImageView ivBack;

    public final ImageView ivDelete;

    public final ImageView ivEdits;

    public final ProgressBar progressBarCenter;

    public final TextView tvServerAddress;

    public final TextView tvServerAddressValue;

    public final TextView tvServerHostName;

    public final TextView tvServerHostNameValue;

    public final TextView tvServerName;

    public final TextView tvServerNameValue;

    public final TextView tvServerPort;

    public final TextView tvServerPortValue;

    public final TextView tvServerProtocol;

    public final TextView tvServerProtocolValue;

    public final TextView tvServerStatus;

    public final TextView tvServerStatusValue;

    public final TextView tvTitle;

    /**
     * Stores all twenty references as given without checks; only bind guarantees they are non-null
     * and that rootLayout is the root.
     */
    public ActivityServerInformationBinding(ConstraintLayout rootView, Button btnActive,
            ConstraintLayout rootLayout, ImageView ivBack, ImageView ivDelete, ImageView ivEdits,
            ProgressBar progressBarCenter, TextView tvServerAddress, TextView tvServerAddressValue,
            TextView tvServerHostName, TextView tvServerHostNameValue, TextView tvServerName,
            TextView tvServerNameValue, TextView tvServerPort, TextView tvServerPortValue,
            TextView tvServerProtocol, TextView tvServerProtocolValue, TextView tvServerStatus,
            TextView tvServerStatusValue, TextView tvTitle) {
        this.rootView = rootView;
        this.btnActive = btnActive;
        this.rootLayout = rootLayout;
        this.ivBack = ivBack;
        this.ivDelete = ivDelete;
        this.ivEdits = ivEdits;
        this.progressBarCenter = progressBarCenter;
        this.tvServerAddress = tvServerAddress;
        this.tvServerAddressValue = tvServerAddressValue;
        this.tvServerHostName = tvServerHostName;
        this.tvServerHostNameValue = tvServerHostNameValue;
        this.tvServerName = tvServerName;
        this.tvServerNameValue = tvServerNameValue;
        this.tvServerPort = tvServerPort;
        this.tvServerPortValue = tvServerPortValue;
        this.tvServerProtocol = tvServerProtocol;
        this.tvServerProtocolValue = tvServerProtocolValue;
        this.tvServerStatus = tvServerStatus;
        this.tvServerStatusValue = tvServerStatusValue;
        this.tvTitle = tvTitle;
    }

    /**
     * Returns the root, which after bind is also the object held in rootLayout.
     */
    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityServerInformationBinding inflate(LayoutInflater inflater) {
        // Inflates with no parent, so the root gets no container layout parameters and is left
        // unattached.
        return inflate(inflater, null, false);
    }

    public static ActivityServerInformationBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches; parent only shapes the root's layout parameters, and
        // attaching is done by hand below, which dereferences parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_server_information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Lookups go in the order written, so with several children missing the message names only the
     * first; for example, if both ivDelete and tvTitle are absent, ivDelete is reported.
     */
    public static ActivityServerInformationBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        missingId: {
            id = R.id.btnActive;
            Button btnActive = ViewBindings.findChildViewById(rootView, id);
            if (btnActive == null) {
                break missingId;
            }

            // This cast sits after the btnActive lookup. A root that is not a ViewGroup finds no
            // children and reports btnActive as missing. A ViewGroup of another type that has
            // btnActive throws ClassCastException here, before any later child is searched.
            ConstraintLayout rootLayout = (ConstraintLayout) rootView;

            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ivDelete;
            ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
            if (ivDelete == null) {
                break missingId;
            }

            id = R.id.ivEdits;
            ImageView ivEdits = ViewBindings.findChildViewById(rootView, id);
            if (ivEdits == null) {
                break missingId;
            }

            id = R.id.progressBarCenter;
            ProgressBar progressBarCenter = ViewBindings.findChildViewById(rootView, id);
            if (progressBarCenter == null) {
                break missingId;
            }

            id = R.id.tvServerAddress;
            TextView tvServerAddress = ViewBindings.findChildViewById(rootView, id);
            if (tvServerAddress == null) {
                break missingId;
            }

            id = R.id.tvServerAddressValue;
            TextView tvServerAddressValue = ViewBindings.findChildViewById(rootView, id);
            if (tvServerAddressValue == null) {
                break missingId;
            }

            id = R.id.tvServerHostName;
            TextView tvServerHostName = ViewBindings.findChildViewById(rootView, id);
            if (tvServerHostName == null) {
                break missingId;
            }

            id = R.id.tvServerHostNameValue;
            TextView tvServerHostNameValue = ViewBindings.findChildViewById(rootView, id);
            if (tvServerHostNameValue == null) {
                break missingId;
            }

            id = R.id.tvServerName;
            TextView tvServerName = ViewBindings.findChildViewById(rootView, id);
            if (tvServerName == null) {
                break missingId;
            }

            id = R.id.tvServerNameValue;
            TextView tvServerNameValue = ViewBindings.findChildViewById(rootView, id);
            if (tvServerNameValue == null) {
                break missingId;
            }

            id = R.id.tvServerPort;
            TextView tvServerPort = ViewBindings.findChildViewById(rootView, id);
            if (tvServerPort == null) {
                break missingId;
            }

            id = R.id.tvServerPortValue;
            TextView tvServerPortValue = ViewBindings.findChildViewById(rootView, id);
            if (tvServerPortValue == null) {
                break missingId;
            }

            id = R.id.tvServerProtocol;
            TextView tvServerProtocol = ViewBindings.findChildViewById(rootView, id);
            if (tvServerProtocol == null) {
                break missingId;
            }

            id = R.id.tvServerProtocolValue;
            TextView tvServerProtocolValue = ViewBindings.findChildViewById(rootView, id);
            if (tvServerProtocolValue == null) {
                break missingId;
            }

            id = R.id.tvServerStatus;
            TextView tvServerStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvServerStatus == null) {
                break missingId;
            }

            id = R.id.tvServerStatusValue;
            TextView tvServerStatusValue = ViewBindings.findChildViewById(rootView, id);
            if (tvServerStatusValue == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            // The first and third arguments are the same root object, and this second cast cannot
            // fail because the earlier one already succeeded.
            return new ActivityServerInformationBinding((ConstraintLayout) rootView, btnActive, rootLayout, ivBack,
                    ivDelete, ivEdits, progressBarCenter, tvServerAddress, tvServerAddressValue, tvServerHostName,
                    tvServerHostNameValue, tvServerName, tvServerNameValue, tvServerPort, tvServerPortValue,
                    tvServerProtocol, tvServerProtocolValue, tvServerStatus, tvServerStatusValue, tvTitle);
        }
        // Reached only through a break, so id is the first missing child's id; for example, an
        // absent tvServerPortValue yields a message ending in id/tvServerPortValue.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
