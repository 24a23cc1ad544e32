package jp.selledex.barcodereader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * This dialog tells the user that no browser app can open a scanned link.
 */
public class NoBrowserFragment extends DialogFragment {

    public static NoBrowserFragment newInstance() {
        return new NoBrowserFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // OK only closes the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_browser_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
