/*
 * Binds the widget_timetable layout. inflate builds the view tree and passes its root to bind,
 * which fetches eight TextViews by id, casts the root to LinearLayout and builds the binding. The
 * root reaches the instance both as the private field behind getRoot and as the public tRoot. No
 * instance is created unless all eight lookups succeed.
 */
package in.obvelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import in.obvelin.app.R;

public final class WidgetTimetableBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tDate;

  @NonNull
  public final TextView tFoot;

  @NonNull
  public final TextView tHeader;

  /**
   * Same view as rootView. It is never looked up by id.
   */
  @NonNull
  public final LinearLayout tRoot;

  @NonNull
  public final TextView tRow1;

  @NonNull
  public final TextView tRow1sub;

  @NonNull
  public final TextView tRow2;

  @NonNull
  public final TextView tRow3;

  @NonNull
  public final TextView tRow4;

  private WidgetTimetableBinding(@NonNull LinearLayout rootView, @NonNull TextView tDate,
      @NonNull TextView tFoot, @NonNull TextView tHeader, @NonNull LinearLayout tRoot,
      @NonNull TextView tRow1, @NonNull TextView tRow1sub, @NonNull TextView tRow2,
      @NonNull TextView tRow3, @NonNull TextView tRow4) {
    this.rootView = rootView;
    this.tDate = tDate;
    this.tFoot = tFoot;
    this.tHeader = tHeader;
    this.tRoot = tRoot;
    this.tRow1 = tRow1;
    this.tRow1sub = tRow1sub;
    this.tRow2 = tRow2;
    this.tRow3 = tRow3;
    this.tRow4 = tRow4;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetTimetableBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetTimetableBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so the call returns the layout root instead of parent. When
    // attachToParent is true, parent must be non-null for the addView below.
    View root = inflater.inflate(R.layout.widget_timetable, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetTimetableBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Lookups run in the order t_date, t_foot, t_header, t_row1, t_row1sub, t_row2, t_row3,
    // t_row4. If both t_foot and t_row2 are missing, only t_foot is named.
    missingId: {
      id = R.id.t_date;
      TextView tDate = ViewBindings.findChildViewById(rootView, id);
      if (tDate == null) {
        break missingId;
      }

      id = R.id.t_foot;
      TextView tFoot = ViewBindings.findChildViewById(rootView, id);
      if (tFoot == null) {
        break missingId;
      }

      id = R.id.t_header;
      TextView tHeader = ViewBindings.findChildViewById(rootView, id);
      if (tHeader == null) {
        break missingId;
      }

      // The cast sits between the header and row lookups. A non-LinearLayout root that lacks
      // t_date still gets the missing-view exception, while one with date, foot and header present
      // throws ClassCastException here.
      LinearLayout tRoot = (LinearLayout) rootView;

      id = R.id.t_row1;
      TextView tRow1 = ViewBindings.findChildViewById(rootView, id);
      if (tRow1 == null) {
        break missingId;
      }

      id = R.id.t_row1sub;
      TextView tRow1sub = ViewBindings.findChildViewById(rootView, id);
      if (tRow1sub == null) {
        break missingId;
      }

      id = R.id.t_row2;
      TextView tRow2 = ViewBindings.findChildViewById(rootView, id);
      if (tRow2 == null) {
        break missingId;
      }

      id = R.id.t_row3;
      TextView tRow3 = ViewBindings.findChildViewById(rootView, id);
      if (tRow3 == null) {
        break missingId;
      }

      id = R.id.t_row4;
      TextView tRow4 = ViewBindings.findChildViewById(rootView, id);
      if (tRow4 == null) {
        break missingId;
      }

      return new WidgetTimetableBinding((LinearLayout) rootView, tDate, tFoot, tHeader, tRoot,
          tRow1, tRow1sub, tRow2, tRow3, tRow4);
    }
    // E.g. a missing t_row4 yields "Missing required view with ID: in.obvelin.app:id/t_row4".
    String missingId = rootView.getResources().getResourceName(id);
    // An exception is thrown rather than null returned, so callers never receive a partly bound
    // instance.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
