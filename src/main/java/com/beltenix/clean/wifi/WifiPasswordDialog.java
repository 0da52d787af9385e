/*
 * Shows a dialog that asks for the password of the given network name and tries to connect with
 * it. The connect button shows a toast on empty input, runs the callback and then dismisses on
 * success, and reveals the error text on failure. Cancel only dismisses.
 */
package com.beltenix.clean.wifi;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.beltenix.clean.AppToast;
import com.beltenix.clean.R;
import com.beltenix.clean.base.BaseDialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WifiPasswordDialog extends BaseDialog {

  /**
   * Invoked only after connect reports success, and before the dialog is dismissed.
   */
  private final Function0<Unit> confirmListener;

  public WifiPasswordDialog(final Activity activity, final String wifiSsid, Function0<Unit> confirmListener) {
    super(activity);
    this.confirmListener = confirmListener;
    View view = LayoutInflater.from(activity).inflate(R.layout.dialog_wifi_password, null);
    setContentView(view);
    final View tvConnectError = view.findViewById(R.id.tv_connect_error);
    final EditText etPassword = (EditText) view.findViewById(R.id.et_password);
    // The watcher is handed the error view that a failed connect makes visible.
    etPassword.addTextChangedListener(new PasswordTextWatcher(tvConnectError));
    View tvWifiName = view.findViewById(R.id.tv_wifi_name);
    ((TextView) tvWifiName).setText(wifiSsid);
    view.findViewById(R.id.bt_connect).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public final void onClick(View clicked) {
            String password = etPassword.getText().toString();
            // Only a zero-length password is rejected here, so a password of spaces still goes to
            // connect.
            if (TextUtils.isEmpty(password)) {
              String string = activity.getString(R.string.please_input_wifi_password);
              AppToast.showMessage(string);
              return;
            }
            // A false result keeps the dialog open with the error shown, so the user can edit the
            // password and retry.
            if (WifiUtil.INSTANCE.connect(wifiSsid, password)) {
              WifiPasswordDialog.this.confirmListener.invoke();
              WifiPasswordDialog.this.dismiss();
              return;
            }
            tvConnectError.setVisibility(View.VISIBLE);
          }
        });
    ImageView ivVisible = (ImageView) view.findViewById(R.id.iv_visible);
    // Starts unselected, and the toggle listener gets both the icon and the password field.
    ivVisible.setSelected(false);
    ivVisible.setOnClickListener(new VisibilityToggleListener(ivVisible, etPassword));
    view.findViewById(R.id.bt_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View clicked) {
        WifiPasswordDialog.this.dismiss();
      }
    });
  }
}
