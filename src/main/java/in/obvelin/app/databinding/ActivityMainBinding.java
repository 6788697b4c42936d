/*
 * Binds the activity_main layout to typed fields. Each inflate overload builds the view tree and
 * hands its root to bind, which finds six descendants by id, casts the root to FrameLayout and
 * passes everything to the private constructor. The root is stored twice: once as the private
 * field that getRoot returns and once as the public rootView field. No instance exists unless
 * every lookup succeeds.
 */
package in.obvelin.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import in.obvelin.app.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView_;

  @NonNull
  public final MaterialButton btnGoogle;

  @NonNull
  public final MaterialButton btnPasteToken;

  @NonNull
  public final TextInputEditText editToken;

  @NonNull
  public final ProgressBar progress;

  /**
   * Same object as rootView_. bind casts the root itself here rather than looking it up by id.
   */
  @NonNull
  public final FrameLayout rootView;

  @NonNull
  public final LinearLayout signIn;

  @NonNull
  public final WebView web;

  private ActivityMainBinding(@NonNull FrameLayout rootView_, @NonNull MaterialButton btnGoogle,
      @NonNull MaterialButton btnPasteToken, @NonNull TextInputEditText editToken,
      @NonNull ProgressBar progress, @NonNull FrameLayout rootView,
      @NonNull LinearLayout signIn, @NonNull WebView web) {
    this.rootView_ = rootView_;
    this.btnGoogle = btnGoogle;
    this.btnPasteToken = btnPasteToken;
    this.editToken = editToken;
    this.progress = progress;
    this.rootView = rootView;
    this.signIn = signIn;
    this.web = web;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView_;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached tree with no parent, so the caller must add getRoot() to a hierarchy
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing true to inflate would return the parent rather than the new root, so attaching is
    // done separately below and bind always receives the inflated root. When attachToParent is
    // true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Stops at the first missing view and reports its id.
    int id;
    // Each failed lookup breaks out of this labelled block with id still set to the missing view's
    // resource id. For example, a missing editToken leaves id at 2131230902 for the exception
    // below.
    missingId: {
      id = R.id.btnGoogle;
      MaterialButton btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnPasteToken;
      MaterialButton btnPasteToken = ViewBindings.findChildViewById(rootView, id);
      if (btnPasteToken == null) {
        break missingId;
      }

      id = R.id.editToken;
      TextInputEditText editToken = ViewBindings.findChildViewById(rootView, id);
      if (editToken == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // If the root is not a FrameLayout, this throws ClassCastException instead of the
      // missing-view error. The check runs after the first four lookups and before signIn.
      FrameLayout rootView1 = (FrameLayout) rootView;

      id = R.id.signIn;
      LinearLayout signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      return new ActivityMainBinding((FrameLayout) rootView, btnGoogle, btnPasteToken, editToken,
          progress, rootView1, signIn, web);
    }
    // The message carries the full resource name, e.g. "in.obvelin.app:id/web".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
