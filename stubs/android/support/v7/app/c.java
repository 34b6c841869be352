// Small working replacement for the Android support library class of this (obfuscated) name, not served by any
// registry: the alert dialog and its builder `c.a`, with only the members the app calls.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
    protected c(Context context) {
        super(context);
    }

    /** The builder. */
    public static class a {
        /** The dialog's parameters, applied by create (a()). */
        public final P a;

        public a(Context context) {
            a = new P(context);
        }

        /** Title. */
        public a a(int titleRes) {
            a.title = a.a.getText(titleRes);
            return this;
        }

        /** Custom view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Positive button, with the platform OK text. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positiveListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            dialog.setTitle(a.title);
            if (a.view != null) {
                dialog.setView(a.view);
            }
            if (a.message != null) {
                dialog.setMessage(a.message);
            }
            if (a.positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), a.positiveListener);
            }
            if (a.l != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.l, a.n);
            }
            dialog.setOnCancelListener(a.cancelListener);
            return dialog;
        }

        public static class P {
            /** Context. */
            public final Context a;
            /** Negative button text and listener. */
            public CharSequence l;
            public DialogInterface.OnClickListener n;
            CharSequence title;
            CharSequence message;
            View view;
            DialogInterface.OnClickListener positiveListener;
            DialogInterface.OnCancelListener cancelListener;

            P(Context context) {
                a = context;
            }
        }
    }
}
