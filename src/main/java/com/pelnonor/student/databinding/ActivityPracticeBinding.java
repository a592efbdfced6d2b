/*
 * Binds the practice layout, a LinearLayout root with four buttons, two FrameLayout boxes, a
 * camera PreviewView, a VideoView and six text views. inflate creates the tree from
 * R.layout.activity_practice and calls bind, which finds each of the fourteen children in turn.
 * The first absent view ends the search, and its id is turned into the exception message. A
 * binding is returned only with all fourteen references filled, and since they are final, one
 * binding stays tied to one inflated tree.
 */
package com.pelnonor.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnonor.student.R;

public final class ActivityPracticeBinding implements ViewBinding {
    /**
     * Private and returned by getRoot as a LinearLayout, so callers get the concrete root type
     * without casting.
     */
    private final LinearLayout rootView;
    public final Button btnBack5;
    public final Button btnEnd;
    public final Button btnMirror;
    public final Button btnPlay;
    public final FrameLayout camBox;
    public final PreviewView preview;
    public final TextView tvBanner;
    public final TextView tvCamHint;
    public final TextView tvHr;
    public final TextView tvStatus;
    public final TextView tvStep;
    public final TextView tvSwapLabel;
    public final FrameLayout videoBox;
    public final VideoView videoStd;

    /**
     * Arguments arrive in the same order bind passes them; several share the TextView or
     * FrameLayout type, so a swapped pair would compile while binding a field to the wrong view.
     */
    private ActivityPracticeBinding(
            LinearLayout rootView,
            Button btnBack5,
            Button btnEnd,
            Button btnMirror,
            Button btnPlay,
            FrameLayout camBox,
            PreviewView preview,
            TextView tvBanner,
            TextView tvCamHint,
            TextView tvHr,
            TextView tvStatus,
            TextView tvStep,
            TextView tvSwapLabel,
            FrameLayout videoBox,
            VideoView videoStd) {
        this.rootView = rootView;
        this.btnBack5 = btnBack5;
        this.btnEnd = btnEnd;
        this.btnMirror = btnMirror;
        this.btnPlay = btnPlay;
        this.camBox = camBox;
        this.preview = preview;
        this.tvBanner = tvBanner;
        this.tvCamHint = tvCamHint;
        this.tvHr = tvHr;
        this.tvStatus = tvStatus;
        this.tvStep = tvStep;
        this.tvSwapLabel = tvSwapLabel;
        this.videoBox = videoBox;
        this.videoStd = videoStd;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    /**
     * The null parent leaves the root without container layout params and unattached.
     */
    public static ActivityPracticeBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is false so that inflate returns the layout root instead of the parent, which
     * is what bind must receive; the parent only supplies layout params. attachToParent true
     * requires a non-null parent, since addView is then called on it.
     */
    public static ActivityPracticeBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_practice, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * Throws NullPointerException naming the first missing child, and ClassCastException if
     * rootView is not a LinearLayout. Lookups cover only the children of rootView, never rootView
     * itself.
     */
    public static ActivityPracticeBinding bind(View rootView) {
        // Views are checked in the order of the four buttons, then camBox, preview, the six text
        // views, videoBox and videoStd; a missing btnBack5 stops the chain at once.
        int id = R.id.btnBack5;
        Button btnBack5 = ViewBindings.findChildViewById(rootView, id);
        if (btnBack5 != null) {
            id = R.id.btnEnd;
            Button btnEnd = ViewBindings.findChildViewById(rootView, id);
            if (btnEnd != null) {
                id = R.id.btnMirror;
                Button btnMirror = ViewBindings.findChildViewById(rootView, id);
                if (btnMirror != null) {
                    id = R.id.btnPlay;
                    Button btnPlay = ViewBindings.findChildViewById(rootView, id);
                    if (btnPlay != null) {
                        id = R.id.camBox;
                        FrameLayout camBox = ViewBindings.findChildViewById(rootView, id);
                        if (camBox != null) {
                            id = R.id.preview;
                            // findChildViewById is generic, so a view found under this id but of
                            // another class, say a plain View, throws ClassCastException at this
                            // assignment rather than returning null.
                            PreviewView preview = ViewBindings.findChildViewById(rootView, id);
                            if (preview != null) {
                                id = R.id.tvBanner;
                                TextView tvBanner = ViewBindings.findChildViewById(rootView, id);
                                if (tvBanner != null) {
                                    id = R.id.tvCamHint;
                                    TextView tvCamHint = ViewBindings.findChildViewById(rootView, id);
                                    if (tvCamHint != null) {
                                        id = R.id.tvHr;
                                        TextView tvHr = ViewBindings.findChildViewById(rootView, id);
                                        if (tvHr != null) {
                                            id = R.id.tvStatus;
                                            TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
                                            if (tvStatus != null) {
                                                id = R.id.tvStep;
                                                TextView tvStep = ViewBindings.findChildViewById(rootView, id);
                                                if (tvStep != null) {
                                                    id = R.id.tvSwapLabel;
                                                    TextView tvSwapLabel = ViewBindings.findChildViewById(rootView, id);
                                                    if (tvSwapLabel != null) {
                                                        id = R.id.videoBox;
                                                        FrameLayout videoBox = ViewBindings.findChildViewById(rootView, id);
                                                        if (videoBox != null) {
                                                            id = R.id.videoStd;
                                                            VideoView videoStd = ViewBindings.findChildViewById(rootView, id);
                                                            if (videoStd != null) {
                                                                // Reached only when all fourteen lookups succeeded.
                                                                // The cast of rootView runs only here, so a root of
                                                                // the wrong type is reported after every child has
                                                                // been found.
                                                                return new ActivityPracticeBinding(
                                                                        (LinearLayout) rootView,
                                                                        btnBack5,
                                                                        btnEnd,
                                                                        btnMirror,
                                                                        btnPlay,
                                                                        camBox,
                                                                        preview,
                                                                        tvBanner,
                                                                        tvCamHint,
                                                                        tvHr,
                                                                        tvStatus,
                                                                        tvStep,
                                                                        tvSwapLabel,
                                                                        videoBox,
                                                                        videoStd);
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
        // id names the first missing view, e.g. com.pelnonor.student:id/tvHr when everything
        // before it in the chain was found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
