/*
 * Acts on the row chosen in the dialog shown after an issue is filed. Row 0 copies the issue's
 * tracker link to the clipboard and shows a toast. Row 1 opens a chooser to send the issue by
 * email. Any other row does nothing.
 */
package flipboard.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;

import flipboard.gui.FLToast;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.toolbox.AndroidUtil;

class FiledIssueShareHandler extends FLDialogAdapter {
  final FlipboardActivity activity;

  final String issueKey;

  final String issueTitle;

  final Uri mimeUri;

  FiledIssueShareHandler(FlipboardActivity activity, String issueKey, String issueTitle, Uri mimeUri) {
    this.activity = activity;
    this.issueKey = issueKey;
    this.issueTitle = issueTitle;
    this.mimeUri = mimeUri;
  }

  @Override
  public final void onItemSelected(DialogFragment dialogFragment, int which) {
    switch (which) {
      case 0:
        AndroidUtil.copyToClipboard(dialogFragment.getActivity(), "https://tracker.example/browse/" + this.issueKey);
        FLToast.makeText(dialogFragment.getActivity(), "The link has been copied!", 0).show();
        break;
      case 1:
        Intent main = new Intent("android.intent.action.SEND");
        main.setType("text/plain");
        // The subject carries the bracketed issue key and the title; the body holds the title,
        // then the link on its own line.
        main.putExtra("android.intent.extra.SUBJECT", "[JIRA](" + this.issueKey + ") " + this.issueTitle);
        main.putExtra("android.intent.extra.TEXT", this.issueTitle + "\nhttps://tracker.example/browse/" + this.issueKey);
        // The screenshot is attached only when external storage reports "mounted" and a URI was
        // given.
        if (("mounted" .equals(Environment.getExternalStorageState())) && (this.mimeUri != null)) {
          main.putExtra("android.intent.extra.STREAM", this.mimeUri);
        }
        // Only the email row dismisses the dialog here, before the chooser starts.
        dialogFragment.dismiss();
        activity.startActivity(Intent.createChooser(main, "Send email..."));
        break;
    }
  }
}
