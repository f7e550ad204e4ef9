/*
 * Binds the views of the activity_dns_changer layout into one object of typed, final references,
 * so callers reach each child without repeated lookups. Both inflate methods end in bind, and bind
 * can also be given a root that was inflated elsewhere. bind searches for twelve children by id
 * and throws if any is absent, so a binding it returns never holds a null child reference. The
 * root itself must be a ConstraintLayout, which a cast checks only after every child is found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.renritix.R;

public final class ActivityDnsChangerBinding {
    /**
     * The layout root that was passed to bind; getRoot returns this same object.
     */
    public final ConstraintLayout rootView;

    public final ImageView ivAddServer;

    public final ImageView ivBack;

    public final ImageView ivSpeedtest;

    public final ProgressBar progressBarCenter;

    public final Switch switchEnableIpv6;

    public final TabLayout tabLayout;

    public final TextView tvCurrentDnsServer;

    public final TextView tvEnableIpv6;

    public final TextView tvTitle;

    public final View viewLine;

    public final View viewLine1;

    public final ViewPager2 viewPager;

    /**
     * Stores the references as given without checking them; bind is what guarantees none is null,
     * so a direct caller of this constructor takes on that duty.
     */
    public ActivityDnsChangerBinding(ConstraintLayout rootView, ImageView ivAddServer, ImageView ivBack,
            ImageView ivSpeedtest, ProgressBar progressBarCenter, Switch switchEnableIpv6, TabLayout tabLayout,
            TextView tvCurrentDnsServer, TextView tvEnableIpv6, TextView tvTitle, View viewLine, View viewLine1,
            ViewPager2 viewPager) {
        this.rootView = rootView;
        this.ivAddServer = ivAddServer;
        this.ivBack = ivBack;
        this.ivSpeedtest = ivSpeedtest;
        this.progressBarCenter = progressBarCenter;
        this.switchEnableIpv6 = switchEnableIpv6;
        this.tabLayout = tabLayout;
        this.tvCurrentDnsServer = tvCurrentDnsServer;
        this.tvEnableIpv6 = tvEnableIpv6;
        this.tvTitle = tvTitle;
        this.viewLine = viewLine;
        this.viewLine1 = viewLine1;
        this.viewPager = viewPager;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivityDnsChangerBinding inflate(LayoutInflater inflater) {
        // A null parent means the root gets no layout parameters from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    public static ActivityDnsChangerBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater is always told not to attach; the parent is still passed so the root's
        // layout parameters are generated for that container, and attaching is done by hand below.
        View root = inflater.inflate(R.layout.activity_dns_changer, parent, false);
        if (attachToParent) {
            // Passing attachToParent as true with a null parent throws a NullPointerException
            // here, because parent is dereferenced.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityDnsChangerBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        // The lookups run in the order written, so when several children are missing only the
        // first is reported; for example, ivBack is named ahead of viewPager.
        missingId: {
            id = R.id.ivAddServer;
            ImageView ivAddServer = ViewBindings.findChildViewById(rootView, id);
            if (ivAddServer == null) {
                break missingId;
            }

            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.ivSpeedtest;
            ImageView ivSpeedtest = ViewBindings.findChildViewById(rootView, id);
            if (ivSpeedtest == null) {
                break missingId;
            }

            id = R.id.progressBarCenter;
            ProgressBar progressBarCenter = ViewBindings.findChildViewById(rootView, id);
            if (progressBarCenter == null) {
                break missingId;
            }

            id = R.id.switchEnableIpv6;
            Switch switchEnableIpv6 = ViewBindings.findChildViewById(rootView, id);
            if (switchEnableIpv6 == null) {
                break missingId;
            }

            id = R.id.tabLayout;
            TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
            if (tabLayout == null) {
                break missingId;
            }

            id = R.id.tvCurrentDnsServer;
            TextView tvCurrentDnsServer = ViewBindings.findChildViewById(rootView, id);
            if (tvCurrentDnsServer == null) {
                break missingId;
            }

            id = R.id.tvEnableIpv6;
            TextView tvEnableIpv6 = ViewBindings.findChildViewById(rootView, id);
            if (tvEnableIpv6 == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.viewLine;
            View viewLine = ViewBindings.findChildViewById(rootView, id);
            if (viewLine == null) {
                break missingId;
            }

            id = R.id.viewLine1;
            View viewLine1 = ViewBindings.findChildViewById(rootView, id);
            if (viewLine1 == null) {
                break missingId;
            }

            id = R.id.viewPager;
            ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
            if (viewPager == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is not a ConstraintLayout; it runs
            // only after all twelve lookups succeed, so a missing child is reported first.
            return new ActivityDnsChangerBinding((ConstraintLayout) rootView, ivAddServer, ivBack, ivSpeedtest,
                    progressBarCenter, switchEnableIpv6, tabLayout, tvCurrentDnsServer, tvEnableIpv6, tvTitle, viewLine,
                    viewLine1, viewPager);
        }
        // Reached only by a break, so id holds the absent child's id; getResourceName turns it
        // into a package:type/entry name, one ending in id/tvTitle when tvTitle was the first one
        // missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
