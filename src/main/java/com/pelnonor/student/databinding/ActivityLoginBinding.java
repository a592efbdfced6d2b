/*
 * Binds the login layout, a ScrollView root holding a button, two text fields and an error label,
 * to typed fields. inflate creates the views and passes the root to bind. bind looks up the four
 * children in a fixed order, stops at the first one not found and throws with that view's resource
 * name. Instances come only from bind, since the constructor is private, and each field is set
 * once.
 */
package com.pelnonor.student.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.pelnonor.student.R;

public final class ActivityLoginBinding implements ViewBinding {
    private final ScrollView rootView;
    public final Button btnBind;
    public final EditText etPhone;
    public final EditText etServer;
    public final TextView tvError;

    private ActivityLoginBinding(ScrollView rootView, Button btnBind, EditText etPhone, EditText etServer, TextView tvError) {
        this.rootView = rootView;
        this.btnBind = btnBind;
        this.etPhone = etPhone;
        this.etServer = etServer;
        this.tvError = tvError;
    }

    @Override
    public ScrollView getRoot() { return rootView; }

    public static ActivityLoginBinding inflate(LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container and is left
        // unattached.
        return inflate(inflater, null, false);
    }

    public static ActivityLoginBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * rootView must be a ScrollView, because the cast on success assumes it; the lookups search
     * only its children, so rootView itself is never matched. Views are checked in the order
     * btnBind, etPhone, etServer, tvError.
     */
    public static ActivityLoginBinding bind(View rootView) {
        int id = R.id.btnBind;
        Button btnBind = ViewBindings.findChildViewById(rootView, id);
        if (btnBind != null) {
            id = R.id.etPhone;
            EditText etPhone = ViewBindings.findChildViewById(rootView, id);
            if (etPhone != null) {
                id = R.id.etServer;
                EditText etServer = ViewBindings.findChildViewById(rootView, id);
                if (etServer != null) {
                    id = R.id.tvError;
                    TextView tvError = ViewBindings.findChildViewById(rootView, id);
                    if (tvError != null) {
                        return new ActivityLoginBinding((ScrollView) rootView, btnBind, etPhone, etServer, tvError);
                    }
                }
            }
        }
        // id holds the failed lookup, so the message reads like com.pelnonor.student:id/etPhone.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
