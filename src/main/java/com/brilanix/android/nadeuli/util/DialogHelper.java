/*
 * Builds AlertDialog.Builder instances that all use R.style.dialogTheme. The titled variants
 * inflate R.layout.dialog_title, set its titleText view, and install it as a custom title,
 * optionally with an icon. The overloads that take resource ids look up the text and then call the
 * CharSequence versions.
 */
package com.brilanix.android.nadeuli.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

import com.brilanix.android.nadeuli.R;

/**
 * Helper for creating alert dialog builders with theme and titles.
 */
public abstract class DialogHelper {

    /**
     * Returns a base AlertDialog.Builder that all app dialogs use (same theme).
     * Callers can add title, message, buttons, etc. as needed.
     */
    public static AlertDialog.Builder newBuilder(Context context) {
        return new AlertDialog.Builder(context, R.style.dialogTheme);
    }

    /** Convenience method to create a builder with the default theme and title. */
    public static AlertDialog.Builder newTitledBuilder(Context context, @StringRes int titleId) {
        // getText returns a CharSequence, so any styling in the string resource carries into the
        // title.
        return newTitledBuilderWithText(context, context.getText(titleId));
    }

    /**
     * Looks up the title string and then calls the text-based icon builder.
     */
    public static AlertDialog.Builder newIconTitledBuilder(Context context, @DrawableRes int iconId, @StringRes int titleId) {
        return newIconTitledBuilderWithText(context, iconId, context.getText(titleId));
    }

    public static AlertDialog.Builder newIconTitledBuilderWithText(Context context, @DrawableRes int iconId, CharSequence title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the builder places it in the dialog as the title view.
        View customView = inflater.inflate(R.layout.dialog_title, null);
        TextView titleView = customView.findViewById(R.id.titleText);
        // Draws the icon at its intrinsic size to the left of the text, with no drawable on the
        // other sides; an iconId of 0 shows no icon.
        titleView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
        titleView.setText(title);
        builder.setCustomTitle(customView);
        return builder;
    }

    /**
     * Same as the icon variant but without a drawable; BackupHelper uses it for its confirmation
     * dialog.
     */
    public static AlertDialog.Builder newTitledBuilderWithText(Context context, CharSequence title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.dialogTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        View customView = inflater.inflate(R.layout.dialog_title, null);
        TextView titleView = customView.findViewById(R.id.titleText);
        titleView.setText(title);
        builder.setCustomTitle(customView);
        return builder;
    }

}
