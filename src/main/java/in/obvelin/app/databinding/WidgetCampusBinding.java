/*
 * Binds the widget_campus layout to fifteen typed fields. bind looks up thirteen descendants by
 * id, twelve TextViews and one LinearLayout, then casts the root to LinearLayout and stores it
 * both as the private root that getRoot returns and as the public wRoot. The inflate overloads
 * only build the view tree and delegate to bind, so bind is the one place that checks the layout.
 * Any missing id aborts with an exception before a binding is constructed, so every public field
 * of a returned instance is non-null.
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

public final class WidgetCampusBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wBadge;

  @NonNull
  public final TextView wClassBody;

  /**
   * This is the only looked-up child typed as a LinearLayout. The generic lookup result is cast to
   * this type on assignment, so a different view class at w_class_box fails with
   * ClassCastException.
   */
  @NonNull
  public final LinearLayout wClassBox;

  @NonNull
  public final TextView wClassTitle;

  @NonNull
  public final TextView wClassWhen;

  @NonNull
  public final TextView wHeader;

  @NonNull
  public final TextView wLaundryBody;

  @NonNull
  public final TextView wLaundryTitle;

  @NonNull
  public final TextView wLaundryWhen;

  @NonNull
  public final TextView wMealBody;

  @NonNull
  public final TextView wMealTitle;

  @NonNull
  public final TextView wMealWhen;

  @NonNull
  public final TextView wPerk;

  /**
   * Refers to the same view as rootView. It is not found by id.
   */
  @NonNull
  public final LinearLayout wRoot;

  private WidgetCampusBinding(@NonNull LinearLayout rootView, @NonNull TextView wBadge,
      @NonNull TextView wClassBody, @NonNull LinearLayout wClassBox,
      @NonNull TextView wClassTitle, @NonNull TextView wClassWhen, @NonNull TextView wHeader,
      @NonNull TextView wLaundryBody, @NonNull TextView wLaundryTitle,
      @NonNull TextView wLaundryWhen, @NonNull TextView wMealBody, @NonNull TextView wMealTitle,
      @NonNull TextView wMealWhen, @NonNull TextView wPerk, @NonNull LinearLayout wRoot) {
    this.rootView = rootView;
    this.wBadge = wBadge;
    this.wClassBody = wClassBody;
    this.wClassBox = wClassBox;
    this.wClassTitle = wClassTitle;
    this.wClassWhen = wClassWhen;
    this.wHeader = wHeader;
    this.wLaundryBody = wLaundryBody;
    this.wLaundryTitle = wLaundryTitle;
    this.wLaundryWhen = wLaundryWhen;
    this.wMealBody = wMealBody;
    this.wMealTitle = wMealTitle;
    this.wMealWhen = wMealWhen;
    this.wPerk = wPerk;
    this.wRoot = wRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetCampusBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the root's own layout_ attributes are not turned into layout
    // params until the caller places the view somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetCampusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToParent false, inflate returns the new root itself, which bind needs. Attaching
    // is then done by hand, and that requires a non-null parent.
    View root = inflater.inflate(R.layout.widget_campus, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetCampusBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // The labelled block gives all thirteen lookups one shared failure path. A break skips the
    // constructor call and falls through to the exception, with id still holding the failed
    // lookup's resource id.
    missingId: {
      id = R.id.w_badge;
      TextView wBadge = ViewBindings.findChildViewById(rootView, id);
      if (wBadge == null) {
        break missingId;
      }

      id = R.id.w_class_body;
      TextView wClassBody = ViewBindings.findChildViewById(rootView, id);
      if (wClassBody == null) {
        break missingId;
      }

      id = R.id.w_class_box;
      LinearLayout wClassBox = ViewBindings.findChildViewById(rootView, id);
      if (wClassBox == null) {
        break missingId;
      }

      id = R.id.w_class_title;
      TextView wClassTitle = ViewBindings.findChildViewById(rootView, id);
      if (wClassTitle == null) {
        break missingId;
      }

      id = R.id.w_class_when;
      TextView wClassWhen = ViewBindings.findChildViewById(rootView, id);
      if (wClassWhen == null) {
        break missingId;
      }

      id = R.id.w_header;
      TextView wHeader = ViewBindings.findChildViewById(rootView, id);
      if (wHeader == null) {
        break missingId;
      }

      id = R.id.w_laundry_body;
      TextView wLaundryBody = ViewBindings.findChildViewById(rootView, id);
      if (wLaundryBody == null) {
        break missingId;
      }

      id = R.id.w_laundry_title;
      TextView wLaundryTitle = ViewBindings.findChildViewById(rootView, id);
      if (wLaundryTitle == null) {
        break missingId;
      }

      id = R.id.w_laundry_when;
      TextView wLaundryWhen = ViewBindings.findChildViewById(rootView, id);
      if (wLaundryWhen == null) {
        break missingId;
      }

      id = R.id.w_meal_body;
      TextView wMealBody = ViewBindings.findChildViewById(rootView, id);
      if (wMealBody == null) {
        break missingId;
      }

      id = R.id.w_meal_title;
      TextView wMealTitle = ViewBindings.findChildViewById(rootView, id);
      if (wMealTitle == null) {
        break missingId;
      }

      id = R.id.w_meal_when;
      TextView wMealWhen = ViewBindings.findChildViewById(rootView, id);
      if (wMealWhen == null) {
        break missingId;
      }

      id = R.id.w_perk;
      TextView wPerk = ViewBindings.findChildViewById(rootView, id);
      if (wPerk == null) {
        break missingId;
      }

      // The cast happens only after all thirteen lookups pass. A root of the wrong class with
      // every child present therefore throws ClassCastException instead of the missing-view
      // exception.
      LinearLayout wRoot = (LinearLayout) rootView;

      // The root is passed twice: cast again for the private root, and as wRoot.
      return new WidgetCampusBinding((LinearLayout) rootView, wBadge, wClassBody, wClassBox,
          wClassTitle, wClassWhen, wHeader, wLaundryBody, wLaundryTitle, wLaundryWhen, wMealBody,
          wMealTitle, wMealWhen, wPerk, wRoot);
    }
    // getResourceName gives e.g. "in.obvelin.app:id/w_perk" for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
