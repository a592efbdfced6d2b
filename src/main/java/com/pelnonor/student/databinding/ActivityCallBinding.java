/*
 * Gives typed access to the close button, the title and the web view inside the call layout, whose
 * root is a LinearLayout. inflate builds the view tree and hands its root to bind, and bind can
 * also be called on a tree that already exists. bind either finds all three views or throws, so a
 * constructed binding never holds a null field.
 */
package com.pelnonor.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnonor.student.R;

public final class ActivityCallBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Button btnClose;
    public final TextView tvTitle;
    public final WebView webCall;

    private ActivityCallBinding(LinearLayout rootView, Button btnClose, TextView tvTitle, WebView webCall) {
        this.rootView = rootView;
        this.btnClose = btnClose;
        this.tvTitle = tvTitle;
        this.webCall = webCall;
    }

    @Override
    public LinearLayout getRoot() { return rootView; }

    public static ActivityCallBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * attachToRoot is passed as false so that inflate returns the layout root, which bind needs,
     * rather than the parent; a given parent still supplies layout params. With attachToParent
     * true, parent must not be null, because addView is called on it.
     */
    public static ActivityCallBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_call, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ActivityCallBinding bind(View rootView) {
        int id = R.id.btnClose;
        Button btnClose = ViewBindings.findChildViewById(rootView, id);
        if (btnClose != null) {
            id = R.id.tvTitle;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle != null) {
                id = R.id.webCall;
                WebView webCall = ViewBindings.findChildViewById(rootView, id);
                if (webCall != null) {
                    return new ActivityCallBinding((LinearLayout) rootView, btnClose, tvTitle, webCall);
                }
            }
        }
        // id still holds the lookup that failed, so the message names the first missing view, e.g.
        // com.pelnonor.student:id/tvTitle.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
