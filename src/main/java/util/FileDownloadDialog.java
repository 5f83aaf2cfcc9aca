package util;

import android.app.AlertDialog;
import android.content.Context;

/** Tells the user which file was saved, and where. */
public class FileDownloadDialog extends AlertDialog {

    public FileDownloadDialog(Context context, String fileName, String absolutePath) {
        super(context);
        setTitle(fileName);
        setMessage(absolutePath);
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (dialog, which) -> dismiss());
    }
}
