/*
 * Shows a dialog asking the user to review the app, with OK, Later and Cancel buttons. Each button
 * calls its own doReview method on the host BarcodeReaderActivity, which decides what that choice
 * does.
 */
package jp.selledex.barcodereader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ReviewDialogFragment extends DialogFragment {

    /**
     * Takes no arguments, so no bundle needs to be kept across re-creation.
     */
    public static ReviewDialogFragment newInstance() {
        return new ReviewDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Each button listener casts getActivity(), so the host must be a BarcodeReaderActivity,
        // or a click throws ClassCastException.
        builder.setTitle(R.string.please_review_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(R.string.please_review_message)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((BarcodeReaderActivity) getActivity()).doReviewPositiveClick();
                            }
                        }
                )
                .setNeutralButton(R.string.later,
                        new DialogInterface.OnClickListener() {
                            // "Later" goes to doReviewNeutralClick, separate from the OK and
                            // Cancel paths.
                            public void onClick(DialogInterface dialog, int which) {
                                ((BarcodeReaderActivity)getActivity()).doReviewNeutralClick();
                            }
                        }
                )
                .setNegativeButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ((BarcodeReaderActivity)getActivity()).doReviewNegativeClick();
                            }
                        }
                );
        return builder.create();
    }
}
