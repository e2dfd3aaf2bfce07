/*
 * Shows a non-cancelable consent prompt and saves the accept or decline choice to the app's shared
 * preferences. The constructor builds an inner AlertDialog right away, with a centred custom title
 * and a message whose web addresses become tappable links. show() displays that inner dialog
 * rather than this one. Either button stores the choice under the key passed in, marks first run
 * as done and closes the dialog.
 */
package com.pelretec.panda.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import net.triptale.base.R;

public class ConsentAlertDialog extends AlertDialog {

    private Context context;
    private String preferenceKey;
    /**
     * The dialog that show() actually displays. It is built once, in the constructor.
     */
    private AlertDialog dialogInstance;

    public static String FIRST_RUN = "first_run";
    public static String DATA_CONSENT_KEY = "dataConsent";

    public ConsentAlertDialog(Context context, String preferenceKey) {
        super(context);
        this.context = context;
        this.preferenceKey = preferenceKey;
        buildConsentDialog();
    }

    @Override
    public void show() {

        // Skips the call while the dialog is already on screen, so repeated calls do not show it
        // again.
        if (dialogInstance != null && !dialogInstance.isShowing()) {
            dialogInstance.show();
        }
    }

    private void buildConsentDialog() {

        TextView titleView = new TextView(context);
        titleView.setText(context.getString(R.string.consent_dialog_title));
        titleView.setTextSize(18f);
        titleView.setTextColor(Color.BLACK);
        titleView.setPadding(0, 20, 0, 20);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL);


        TextView messageView = new TextView(context);
        // Linkify turns plain web addresses in the message into URL spans. The LinkMovementMethod
        // set below makes those spans respond to taps.
        SpannableString message = new SpannableString(context.getText(R.string.consent_dialog_message));
        Linkify.addLinks(message, Linkify.WEB_URLS);

        messageView.setText(message);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);
        messageView.setPadding(40, 0, 40, 0);
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // Not cancelable, so back presses and outside touches do not close it. Only the two
        // buttons do, and each records a choice before dismissing.
        dialogInstance = new AlertDialog.Builder(context)

                .setCancelable(false)

                .setCustomTitle(titleView)

                .setView(messageView)

                .setPositiveButton(R.string.consent_dialog_button_accept,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                setConsent(true);
                                dialogInterface.dismiss();
                            }
                        })

                .setNegativeButton(R.string.consent_dialog_button_decline,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                setConsent(false);
                                dialogInterface.dismiss();
                            }
                        })

                .create();

        // Button views are fetched in the show listener because getButton returns them only once
        // the dialog has been shown. The accept button gets white text on the green colour
        // resource, and decline gets grey text.
        dialogInstance.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                dialogInstance.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(Color.GRAY);
                dialogInstance.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(Color.WHITE);
                dialogInstance.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setBackgroundColor(context.getResources().getColor(R.color.green));
            }
        });

    }

    /**
     * Writes into the preferences file named after the package. On accept, preferenceKey becomes
     * true and FIRST_RUN false. Each commit() writes synchronously on the calling thread, which
     * here is the UI thread handling the button click.
     */
    private void setConsent(boolean state) {

        String packageName = context.getPackageName();
        SharedPreferences prefs = context.getSharedPreferences(packageName, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(preferenceKey, state).commit();
        prefs.edit().putBoolean(FIRST_RUN,false).commit();
    }


}
