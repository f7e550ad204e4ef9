package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

/**
 * Typed holder for the views of R.layout.activity_dashboard. Every field is non-null once bind()
 * returns.
 */
public final class ActivityDashboardBinding {
    /**
     * Same object as cvRoot; getRoot returns it.
     */
    public final CoordinatorLayout rootView;

    /**
     * Holds the same object as rootView, taken from the root itself. It is the view the dashboard
     * passes to its snackbars.
     */
    public final CoordinatorLayout cvRoot;

    public final ImageView ivDns;

    public final ImageView ivFullRound;

    public final ImageView ivPower;

    public final ImageView ivRotateAnticlockwise;

    public final ImageView ivRotateClockwise;

    public final ImageView ivServerSpeed;

    public final ImageView ivSetting;

    public final LinearLayout layoutDnsChanger;

    public final LinearLayout layoutServerInfo;

    public final Switch switchMalwareControl;

    public final Switch switchParentalControl;

    /**
     * The name says start on boot; DashboardActivity saves this switch as the encryption setting.
     */
    public final Switch switchStartOnBoot;

    public final TextView tvCurrentServer;

    public final TextView tvServerDetail;

    public final TextView tvStatus;

    /**
     * Nothing is checked here; only bind() ensures every argument is non-null.
     */
    public ActivityDashboardBinding(CoordinatorLayout rootView, CoordinatorLayout cvRoot, ImageView ivDns,
            ImageView ivFullRound, ImageView ivPower, ImageView ivRotateAnticlockwise, ImageView ivRotateClockwise,
            ImageView ivServerSpeed, ImageView ivSetting, LinearLayout layoutDnsChanger,
            LinearLayout layoutServerInfo, Switch switchMalwareControl, Switch switchParentalControl,
            Switch switchStartOnBoot, TextView tvCurrentServer, TextView tvServerDetail, TextView tvStatus) {
        this.rootView = rootView;
        this.cvRoot = cvRoot;
        this.ivDns = ivDns;
        this.ivFullRound = ivFullRound;
        this.ivPower = ivPower;
        this.ivRotateAnticlockwise = ivRotateAnticlockwise;
        this.ivRotateClockwise = ivRotateClockwise;
        this.ivServerSpeed = ivServerSpeed;
        this.ivSetting = ivSetting;
        this.layoutDnsChanger = layoutDnsChanger;
        this.layoutServerInfo = layoutServerInfo;
        this.switchMalwareControl = switchMalwareControl;
        this.switchParentalControl = switchParentalControl;
        this.switchStartOnBoot = switchStartOnBoot;
        this.tvCurrentServer = tvCurrentServer;
        this.tvServerDetail = tvServerDetail;
        this.tvStatus = tvStatus;
    }

    public CoordinatorLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent. The root then gets no layout params from a container.
     */
    public static ActivityDashboardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * If attachToParent is true, parent must be non-null, or addView throws.
     */
    public static ActivityDashboardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach. The root is added here only when asked.
        View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Fails fast on a layout that lacks any required child. The exception names the first missing
     * id in the order below.
     */
    public static ActivityDashboardBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        missingId: {
            // cvRoot is the root view cast, not a searched child, so it cannot be missing. A root
            // of another type throws ClassCastException before any child is checked.
            CoordinatorLayout cvRoot = (CoordinatorLayout) rootView;

            // Here the root cast comes before all lookups, so a wrongly typed root fails before
            // any missing child is named. In ActivityAddServerBinding the btnSave lookup comes
            // first.
            id = R.id.ivDns;
            // findChildViewById searches below rootView, never rootView itself, which is why
            // cvRoot comes from the root directly.
            ImageView ivDns = ViewBindings.findChildViewById(rootView, id);
            // id still holds R.id.ivDns, which is the name the exception will report.
            if (ivDns == null) {
                break missingId;
            }

            id = R.id.ivFullRound;
            ImageView ivFullRound = ViewBindings.findChildViewById(rootView, id);
            if (ivFullRound == null) {
                break missingId;
            }

            id = R.id.ivPower;
            ImageView ivPower = ViewBindings.findChildViewById(rootView, id);
            if (ivPower == null) {
                break missingId;
            }

            id = R.id.ivRotateAnticlockwise;
            ImageView ivRotateAnticlockwise = ViewBindings.findChildViewById(rootView, id);
            if (ivRotateAnticlockwise == null) {
                break missingId;
            }

            id = R.id.ivRotateClockwise;
            ImageView ivRotateClockwise = ViewBindings.findChildViewById(rootView, id);
            if (ivRotateClockwise == null) {
                break missingId;
            }

            id = R.id.ivServerSpeed;
            ImageView ivServerSpeed = ViewBindings.findChildViewById(rootView, id);
            if (ivServerSpeed == null) {
                break missingId;
            }

            id = R.id.ivSetting;
            ImageView ivSetting = ViewBindings.findChildViewById(rootView, id);
            if (ivSetting == null) {
                break missingId;
            }

            id = R.id.layoutDnsChanger;
            LinearLayout layoutDnsChanger = ViewBindings.findChildViewById(rootView, id);
            if (layoutDnsChanger == null) {
                break missingId;
            }

            id = R.id.layoutServerInfo;
            LinearLayout layoutServerInfo = ViewBindings.findChildViewById(rootView, id);
            if (layoutServerInfo == null) {
                break missingId;
            }

            // Each switch must be an android.widget.Switch or a subclass; another switch class
            // fails the cast at its assignment.
            id = R.id.switchMalwareControl;
            Switch switchMalwareControl = ViewBindings.findChildViewById(rootView, id);
            if (switchMalwareControl == null) {
                break missingId;
            }

            id = R.id.switchParentalControl;
            Switch switchParentalControl = ViewBindings.findChildViewById(rootView, id);
            if (switchParentalControl == null) {
                break missingId;
            }

            id = R.id.switchStartOnBoot;
            Switch switchStartOnBoot = ViewBindings.findChildViewById(rootView, id);
            if (switchStartOnBoot == null) {
                break missingId;
            }

            id = R.id.tvCurrentServer;
            TextView tvCurrentServer = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentServer == null) {
                break missingId;
            }

            id = R.id.tvServerDetail;
            TextView tvServerDetail = ViewBindings.findChildViewById(rootView, id);
            if (tvServerDetail == null) {
                break missingId;
            }

            // With several views absent, only the first in this order is named. For example, a
            // layout missing ivDns and tvStatus reports ivDns.
            id = R.id.tvStatus;
            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
            if (tvStatus == null) {
                break missingId;
            }

            // The second cast of rootView cannot fail here, because the first one already
            // succeeded.
            return new ActivityDashboardBinding((CoordinatorLayout) rootView, cvRoot, ivDns, ivFullRound, ivPower,
                    ivRotateAnticlockwise, ivRotateClockwise, ivServerSpeed, ivSetting, layoutDnsChanger,
                    layoutServerInfo, switchMalwareControl, switchParentalControl, switchStartOnBoot, tvCurrentServer,
                    tvServerDetail, tvStatus);
        }
        // The int id is turned into its resource name for the message. An unknown id throws
        // Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing instead of returning null means a caller never gets a half-filled binding.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
