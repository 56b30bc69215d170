/*
 * Binds the report form's views to the fields of a ReportIssueView with ButterKnife: each view is
 * looked up in source by its resource id, cast to the field's type and stored on the target. The
 * returned unbinder keeps the target until unbind is called, which sets the bound fields back to
 * null and forgets the target.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView;

public class ReportIssueView_ViewBinder<T extends ReportIssueView> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    View view;
    // findRequiredView throws when the id is not found, and castView throws when the view is not
    // of the expected class; the quoted field name is used only in those error messages.
    view = finder.findRequiredView(source, 2131887088, "field 'reporterLoading'");
    target.reporterLoading = finder.<FLBusyView>castView(view, 2131887088, "field 'reporterLoading'", FLBusyView.class);
    view = finder.findRequiredView(source, 2131887087, "field 'reporterImage'");
    target.reporterImage = finder.<ImageView>castView(view, 2131887087, "field 'reporterImage'", ImageView.class);
    view = finder.findRequiredView(source, 2131887086, "field 'reporter'");
    target.reporter = finder.<MaterialAutoCompleteTextView>castView(view, 2131887086, "field 'reporter'", MaterialAutoCompleteTextView.class);
    view = finder.findRequiredView(source, 2131887089, "field 'type'");
    target.type = finder.<Spinner>castView(view, 2131887089, "field 'type'", Spinner.class);
    view = finder.findRequiredView(source, 2131887090, "field 'areaLabel'");
    // This field takes a plain View, so it is stored without a cast.
    target.areaLabel = view;
    view = finder.findRequiredView(source, 2131887091, "field 'area'");
    target.area = finder.<Spinner>castView(view, 2131887091, "field 'area'", Spinner.class);
    view = finder.findRequiredView(source, 2131887092, "field 'repro'");
    target.repro = finder.<Spinner>castView(view, 2131887092, "field 'repro'", Spinner.class);
    view = finder.findRequiredView(source, 2131887093, "field 'locale'");
    target.locale = finder.<Spinner>castView(view, 2131887093, "field 'locale'", Spinner.class);
    view = finder.findRequiredView(source, 2131887094, "field 'summary'");
    target.summary = finder.<FLEditText>castView(view, 2131887094, "field 'summary'", FLEditText.class);
    view = finder.findRequiredView(source, 2131887095, "field 'description'");
    target.description = finder.<FLEditText>castView(view, 2131887095, "field 'description'", FLEditText.class);
    view = finder.findRequiredView(source, 2131887096, "field 'attachment'");
    target.attachment = finder.<ImageView>castView(view, 2131887096, "field 'attachment'", ImageView.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ReportIssueView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind, or one after the target was cleared, throws rather than doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.reporterLoading = null;
      target.reporterImage = null;
      target.reporter = null;
      target.type = null;
      target.area = null;
      target.repro = null;
      target.locale = null;
      target.summary = null;
      target.description = null;
      target.attachment = null;
      // Dropping the reference means the unbinder no longer keeps the view reachable.
      this.target = null;
    }
  }
}
