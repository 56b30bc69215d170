/*
 * Two-button dialog handler for an issue report. Both choices first dismiss the dialog. Negative
 * creates a new issue through FlipboardActivity.createIssue, and positive updates the given issue
 * through the stored activity, each with the same URI, section and resource list.
 */
package flipboard.activities;

import android.net.Uri;
import android.support.v4.app.DialogFragment;

import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.JiraClient;
import flipboard.service.Section;

import java.util.List;

class ReportIssueChoiceHandler extends FLDialogAdapter {
  final FlipboardActivity activity;

  final JiraClient.Issue issue;

  final Uri mimeUri;

  final List resourceList;

  final Section section;

  ReportIssueChoiceHandler(FlipboardActivity activity, JiraClient.Issue issue, Uri mimeUri, Section section, List resourceList) {
    this.activity = activity;
    this.issue = issue;
    this.mimeUri = mimeUri;
    this.section = section;
    this.resourceList = resourceList;
  }

  @Override
  public final void onNegative(DialogFragment dialogFragment) {
    dialogFragment.dismiss();
    // The activity here comes from the dialog itself, cast to FLAlertDialogFragment and then
    // FlipboardActivity, not from the stored field.
    FlipboardActivity.createIssue((FlipboardActivity) ((FLAlertDialogFragment) dialogFragment).getActivity(), this.mimeUri, this.section, this.resourceList, this.issue);
  }

  @Override
  public final void onPositive(DialogFragment dialogFragment) {
    dialogFragment.dismiss();
    this.activity.updateIssue(this.issue, this.mimeUri, this.section, this.resourceList);
  }
}
