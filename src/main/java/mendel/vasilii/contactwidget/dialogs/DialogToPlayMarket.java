/*
 * Shows a dialog with two buttons. One button simply closes it. The other opens this app's store
 * page and then closes the dialog, trying the market: link first and using the https store page as
 * a fallback when no activity handles that scheme.
 */
package mendel.vasilii.contactwidget.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;

import mendel.vasilii.contactwidget.R;

/**
 * Диалог, который оповещает о том можно ли оценить программу в маркете.
 */
public class DialogToPlayMarket extends Dialog {

    protected Button mNever;
    protected Button mToMarket;

    public DialogToPlayMarket(@NonNull Context context) {
        super(context);
    }

    public DialogToPlayMarket(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_evaluate);
        setTitle(R.string.app_name);
        mNever = findViewById(R.id.button_never);
        mNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mToMarket = findViewById(R.id.button_go_to);
        mToMarket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The id is the package name of the running app, so both links point to the
                // listing of the app that shows the dialog.
                final String appPackageName = getContext().getPackageName();
                try {
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException e) {
                    // Reached only when no installed app handles market: links. The same package
                    // id is then opened as a web address.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appPackageName)));
                }
                // Runs after whichever branch started an activity, so the dialog closes once the
                // store page has been requested.
                dismiss();
            }
        });
        // Touching outside does not close the dialog. The two buttons and back still do.
        setCanceledOnTouchOutside(false);

    }
}
