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

  ReportIssueChoiceHandler(FlipboardActivity paramFlipboardActivity, JiraClient.Issue paramIssue, Uri paramUri, Section paramSection, List paramList) {
    this.activity = paramFlipboardActivity;
    this.issue = paramIssue;
    this.mimeUri = paramUri;
    this.section = paramSection;
    this.resourceList = paramList;
  }

  @Override
  public final void onNegative(DialogFragment paramDialogFragment) {
    paramDialogFragment.dismiss();
    FlipboardActivity.createIssue((FlipboardActivity) ((FLAlertDialogFragment) paramDialogFragment).getActivity(), this.mimeUri, this.section, this.resourceList, this.issue);
  }

  @Override
  public final void onPositive(DialogFragment paramDialogFragment) {
    paramDialogFragment.dismiss();
    this.activity.updateIssue(this.issue, this.mimeUri, this.section, this.resourceList);
  }
}
