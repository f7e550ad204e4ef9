/*
 * Binds the views of the activity_setting layout into one object of typed, final references,
 * including five nested ConstraintLayout children. Both inflate methods end in bind, which
 * searches for nineteen children by id in the order written and throws on the first one absent, so
 * a returned binding holds no null child. The root must be a ConstraintLayout, which a cast checks
 * only after every child is found.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.renritix.R;

public final class ActivitySettingBinding {
    public final ConstraintLayout rootView;

    /**
     * The cv fields are ConstraintLayout children located by their own ids, distinct from
     * rootView.
     */
    public final ConstraintLayout cvAboutUs;

    public final ConstraintLayout cvDnsChanger;

    public final ConstraintLayout cvSpeedTest;

    public final ConstraintLayout cvStartOnBoot;

    public final ConstraintLayout cvSupport;

    public final ImageView ivBack;

    public final Switch switchStartOnReboot;

    public final TextView tvAboutUs;

    public final TextView tvAppVersion;

    /**
     * Resource ids in R are app-wide, so this id also names a view in activity_dns_changer; bind
     * only searches below the root it is given, so the two never mix.
     */
    public final TextView tvEnableIpv6;

    public final TextView tvSpeedTest;

    public final TextView tvStartOnBoot;

    public final TextView tvSupport;

    public final TextView tvTitle;

    public final View viewLineAboutUs;

    public final View viewLineDnsChanger;

    public final View viewLineSpeedTest;

    public final View viewLineStartOnBoot;

    public final View viewLineSupport;

    /**
     * Stores all twenty references as given without checking them; only bind guarantees they are
     * non-null.
     */
    public ActivitySettingBinding(ConstraintLayout rootView, ConstraintLayout cvAboutUs,
            ConstraintLayout cvDnsChanger, ConstraintLayout cvSpeedTest, ConstraintLayout cvStartOnBoot,
            ConstraintLayout cvSupport, ImageView ivBack, Switch switchStartOnReboot, TextView tvAboutUs,
            TextView tvAppVersion, TextView tvEnableIpv6, TextView tvSpeedTest, TextView tvStartOnBoot,
            TextView tvSupport, TextView tvTitle, View viewLineAboutUs, View viewLineDnsChanger,
            View viewLineSpeedTest, View viewLineStartOnBoot, View viewLineSupport) {
        this.rootView = rootView;
        this.cvAboutUs = cvAboutUs;
        this.cvDnsChanger = cvDnsChanger;
        this.cvSpeedTest = cvSpeedTest;
        this.cvStartOnBoot = cvStartOnBoot;
        this.cvSupport = cvSupport;
        this.ivBack = ivBack;
        this.switchStartOnReboot = switchStartOnReboot;
        this.tvAboutUs = tvAboutUs;
        this.tvAppVersion = tvAppVersion;
        this.tvEnableIpv6 = tvEnableIpv6;
        this.tvSpeedTest = tvSpeedTest;
        this.tvStartOnBoot = tvStartOnBoot;
        this.tvSupport = tvSupport;
        this.tvTitle = tvTitle;
        this.viewLineAboutUs = viewLineAboutUs;
        this.viewLineDnsChanger = viewLineDnsChanger;
        this.viewLineSpeedTest = viewLineSpeedTest;
        this.viewLineStartOnBoot = viewLineStartOnBoot;
        this.viewLineSupport = viewLineSupport;
    }

    public ConstraintLayout getRoot() {
        return rootView;
    }

    public static ActivitySettingBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no container layout parameters and stays unattached.
        return inflate(inflater, null, false);
    }

    public static ActivitySettingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The inflater never attaches; parent only supplies layout parameters, and attaching is
        // done by hand below, which throws a NullPointerException if attachToParent is true and
        // parent is null.
        View root = inflater.inflate(R.layout.activity_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Can also be called on a root inflated elsewhere, as long as it carries these ids; any view
     * lacking one of them fails with the missing-view exception.
     */
    public static ActivitySettingBinding bind(View rootView) {
        // Each required child is looked up in turn; the first missing one leaves the block with its id set.
        int id;
        missingId: {
            // Lookups run in the order written, so with several children absent only the first is
            // named; if cvSupport and viewLineSupport are both missing, cvSupport is reported.
            id = R.id.cvAboutUs;
            ConstraintLayout cvAboutUs = ViewBindings.findChildViewById(rootView, id);
            if (cvAboutUs == null) {
                break missingId;
            }

            id = R.id.cvDnsChanger;
            ConstraintLayout cvDnsChanger = ViewBindings.findChildViewById(rootView, id);
            if (cvDnsChanger == null) {
                break missingId;
            }

            id = R.id.cvSpeedTest;
            ConstraintLayout cvSpeedTest = ViewBindings.findChildViewById(rootView, id);
            if (cvSpeedTest == null) {
                break missingId;
            }

            id = R.id.cvStartOnBoot;
            ConstraintLayout cvStartOnBoot = ViewBindings.findChildViewById(rootView, id);
            if (cvStartOnBoot == null) {
                break missingId;
            }

            id = R.id.cvSupport;
            ConstraintLayout cvSupport = ViewBindings.findChildViewById(rootView, id);
            if (cvSupport == null) {
                break missingId;
            }

            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            // The switch's id is switchStartOnReboot, while the neighbouring text and container
            // ids use StartOnBoot; each lookup uses the name exactly as the layout defines it.
            id = R.id.switchStartOnReboot;
            Switch switchStartOnReboot = ViewBindings.findChildViewById(rootView, id);
            if (switchStartOnReboot == null) {
                break missingId;
            }

            id = R.id.tvAboutUs;
            TextView tvAboutUs = ViewBindings.findChildViewById(rootView, id);
            if (tvAboutUs == null) {
                break missingId;
            }

            id = R.id.tvAppVersion;
            TextView tvAppVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvAppVersion == null) {
                break missingId;
            }

            id = R.id.tvEnableIpv6;
            TextView tvEnableIpv6 = ViewBindings.findChildViewById(rootView, id);
            if (tvEnableIpv6 == null) {
                break missingId;
            }

            id = R.id.tvSpeedTest;
            TextView tvSpeedTest = ViewBindings.findChildViewById(rootView, id);
            if (tvSpeedTest == null) {
                break missingId;
            }

            id = R.id.tvStartOnBoot;
            TextView tvStartOnBoot = ViewBindings.findChildViewById(rootView, id);
            if (tvStartOnBoot == null) {
                break missingId;
            }

            id = R.id.tvSupport;
            TextView tvSupport = ViewBindings.findChildViewById(rootView, id);
            if (tvSupport == null) {
                break missingId;
            }

            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.viewLineAboutUs;
            View viewLineAboutUs = ViewBindings.findChildViewById(rootView, id);
            if (viewLineAboutUs == null) {
                break missingId;
            }

            id = R.id.viewLineDnsChanger;
            View viewLineDnsChanger = ViewBindings.findChildViewById(rootView, id);
            if (viewLineDnsChanger == null) {
                break missingId;
            }

            id = R.id.viewLineSpeedTest;
            View viewLineSpeedTest = ViewBindings.findChildViewById(rootView, id);
            if (viewLineSpeedTest == null) {
                break missingId;
            }

            id = R.id.viewLineStartOnBoot;
            View viewLineStartOnBoot = ViewBindings.findChildViewById(rootView, id);
            if (viewLineStartOnBoot == null) {
                break missingId;
            }

            id = R.id.viewLineSupport;
            View viewLineSupport = ViewBindings.findChildViewById(rootView, id);
            if (viewLineSupport == null) {
                break missingId;
            }

            // The cast throws ClassCastException if the root is another ViewGroup type; because it
            // comes last, a missing child is reported first.
            return new ActivitySettingBinding((ConstraintLayout) rootView, cvAboutUs, cvDnsChanger, cvSpeedTest,
                    cvStartOnBoot, cvSupport, ivBack, switchStartOnReboot, tvAboutUs, tvAppVersion, tvEnableIpv6,
                    tvSpeedTest, tvStartOnBoot, tvSupport, tvTitle, viewLineAboutUs, viewLineDnsChanger,
                    viewLineSpeedTest, viewLineStartOnBoot, viewLineSupport);
        }
        // Reached only by a break, so id holds the first absent child's id, rendered as a
        // package:type/entry name; a missing tvAppVersion gives a message ending in
        // id/tvAppVersion.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
