/*
 * Holds typed references to the main screen's views: three buttons, three SwitchMaterial toggles
 * and eight text views under a ScrollView root. inflate builds the layout from
 * R.layout.activity_main and forwards the root to bind. bind resolves the fourteen children one at
 * a time in a fixed sequence and returns a binding only when all are present. Each lookup
 * overwrites the shared local id before it runs, which is how the failure path knows which view
 * was absent. The fields are public and final, so callers read them directly and cannot replace
 * them after construction.
 */
package com.pelnonor.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnonor.student.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Every public field is non-null once an instance exists, because the only constructor is private
 * and bind calls it only after checking each view, so callers can use the fields without null
 * checks.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot, which returns it typed as ScrollView rather than
     * plain View, so callers get the concrete type without a cast.
     */
    private final ScrollView rootView;
    public final Button btnCall;
    public final Button btnLogout;
    public final Button btnStartPractice;
    public final SwitchMaterial swFakeHr;
    public final SwitchMaterial swLargeFont;
    public final SwitchMaterial swMirror;
    public final TextView tvBand;
    public final TextView tvHello;
    public final TextView tvIdentity;
    public final TextView tvPlanDesc;
    public final TextView tvPlanNote;
    public final TextView tvPlanTitle;
    public final TextView tvStreakDays;
    public final TextView tvTeam;

    /**
     * The parameter order matches the order in which bind passes its arguments; since many
     * parameters share a type, swapping two TextView arguments would still compile yet point a
     * field at the wrong view.
     */
    private ActivityMainBinding(
            ScrollView rootView,
            Button btnCall,
            Button btnLogout,
            Button btnStartPractice,
            SwitchMaterial swFakeHr,
            SwitchMaterial swLargeFont,
            SwitchMaterial swMirror,
            TextView tvBand,
            TextView tvHello,
            TextView tvIdentity,
            TextView tvPlanDesc,
            TextView tvPlanNote,
            TextView tvPlanTitle,
            TextView tvStreakDays,
            TextView tvTeam) {
        this.rootView = rootView;
        this.btnCall = btnCall;
        this.btnLogout = btnLogout;
        this.btnStartPractice = btnStartPractice;
        this.swFakeHr = swFakeHr;
        this.swLargeFont = swLargeFont;
        this.swMirror = swMirror;
        this.tvBand = tvBand;
        this.tvHello = tvHello;
        this.tvIdentity = tvIdentity;
        this.tvPlanDesc = tvPlanDesc;
        this.tvPlanNote = tvPlanNote;
        this.tvPlanTitle = tvPlanTitle;
        this.tvStreakDays = tvStreakDays;
        this.tvTeam = tvTeam;
    }

    @Override
    public ScrollView getRoot() { return rootView; }

    /**
     * Passing a null parent means the root gets no layout params from a container and is not
     * attached anywhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot stays false even when a parent is given, so inflate returns the layout root
     * rather than the parent, and the parent only lends layout params. With attachToParent true,
     * addView runs after inflation and parent must not be null.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the missing view if any of the fourteen lookups fails,
     * and ClassCastException if rootView is not a ScrollView. Only children of rootView are
     * searched, so rootView itself is never matched.
     */
    public static ActivityMainBinding bind(View rootView) {
        // The chain checks btnCall, btnLogout and btnStartPractice, then the three switches, then
        // the text views; if btnCall is missing, no further lookup runs and the message names
        // btnCall.
        int id = R.id.btnCall;
        Button btnCall = ViewBindings.findChildViewById(rootView, id);
        if (btnCall != null) {
            id = R.id.btnLogout;
            Button btnLogout = ViewBindings.findChildViewById(rootView, id);
            if (btnLogout != null) {
                id = R.id.btnStartPractice;
                Button btnStartPractice = ViewBindings.findChildViewById(rootView, id);
                if (btnStartPractice != null) {
                    id = R.id.swFakeHr;
                    SwitchMaterial swFakeHr = ViewBindings.findChildViewById(rootView, id);
                    if (swFakeHr != null) {
                        id = R.id.swLargeFont;
                        SwitchMaterial swLargeFont = ViewBindings.findChildViewById(rootView, id);
                        if (swLargeFont != null) {
                            id = R.id.swMirror;
                            SwitchMaterial swMirror = ViewBindings.findChildViewById(rootView, id);
                            if (swMirror != null) {
                                id = R.id.tvBand;
                                TextView tvBand = ViewBindings.findChildViewById(rootView, id);
                                if (tvBand != null) {
                                    id = R.id.tvHello;
                                    TextView tvHello = ViewBindings.findChildViewById(rootView, id);
                                    if (tvHello != null) {
                                        id = R.id.tvIdentity;
                                        TextView tvIdentity = ViewBindings.findChildViewById(rootView, id);
                                        if (tvIdentity != null) {
                                            id = R.id.tvPlanDesc;
                                            TextView tvPlanDesc = ViewBindings.findChildViewById(rootView, id);
                                            if (tvPlanDesc != null) {
                                                id = R.id.tvPlanNote;
                                                TextView tvPlanNote = ViewBindings.findChildViewById(rootView, id);
                                                if (tvPlanNote != null) {
                                                    id = R.id.tvPlanTitle;
                                                    TextView tvPlanTitle = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvPlanTitle != null) {
                                                        id = R.id.tvStreakDays;
                                                        TextView tvStreakDays = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvStreakDays != null) {
                                                            id = R.id.tvTeam;
                                                            TextView tvTeam = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvTeam != null) {
                                                                // Reached only when all fourteen lookups returned a
                                                                // view. The cast of rootView to ScrollView happens
                                                                // here, after the lookups, so a wrong root type
                                                                // surfaces only once every child was found.
                                                                return new ActivityMainBinding(
                                                                        (ScrollView) rootView,
                                                                        btnCall,
                                                                        btnLogout,
                                                                        btnStartPractice,
                                                                        swFakeHr,
                                                                        swLargeFont,
                                                                        swMirror,
                                                                        tvBand,
                                                                        tvHello,
                                                                        tvIdentity,
                                                                        tvPlanDesc,
                                                                        tvPlanNote,
                                                                        tvPlanTitle,
                                                                        tvStreakDays,
                                                                        tvTeam);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // id is the last id assigned, which is the first one not found. For example, a missing
        // tvHello with all earlier views present gives com.pelnonor.student:id/tvHello.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
