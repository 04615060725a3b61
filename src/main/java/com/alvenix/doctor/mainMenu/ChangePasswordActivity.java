/*
 * Lets the signed-in user change their password. onCreate shows the stored user id and focuses the
 * current-password field. The toolbar's save item calls changePassword, which checks the fields
 * locally and then sends the change through RegistrationManager. On success the activity finishes,
 * and on error it stays open with a toast. Both callbacks dismiss the progress dialog that is
 * shown once the request has been issued.
 */
package com.alvenix.doctor.mainMenu;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alvenix.doctor.R;
import com.alvenix.doctor.engine.LocalStorage;
import com.alvenix.doctor.engine.RegistrationManager;
import com.alvenix.doctor.engine.data.IAsyncResponse;
import com.alvenix.doctor.engine.util.Utils;

public class ChangePasswordActivity extends AppCompatActivity {

    private View loginContainer;
    private View registerContainer;
    private Menu mMenu;
    /**
     * Set to true only when the isTablet resource is true, and otherwise left false.
     */
    private boolean mIsTwoPane;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_change_password);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        ((TextView)findViewById(R.id.email)).setText(LocalStorage.getInstance().getUserId());
        EditText pwd = (EditText)findViewById(R.id.currentPassword);
        pwd.requestFocus();

        // R.bool.isTablet comes from the resource set Android picks for the device, so the flag
        // can differ between phone and tablet layouts.
        final boolean isTab = getResources().getBoolean(R.bool.isTablet);
        if(isTab) {
            mIsTwoPane = true;
            getRequestedOrientation();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_change_pwd, menu);
        // Keeps the inflated menu so the activity can reach its items later.
        mMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The save item from menu_change_pwd starts the password change, and every other item
            // goes to the superclass.
            case R.id.save:
                changePassword();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    private void changePassword() {
        String currentPwd = ((EditText)findViewById(R.id.currentPassword)).getText().toString();
        String newPwd = ((EditText)findViewById(R.id.password)).getText().toString();
        String conNewPwd = ((EditText)findViewById(R.id.cpassword)).getText().toString();
        String userId = LocalStorage.getInstance().getUserId();
        // Stops before any request when the user id is empty, the new password is empty, or the
        // confirmation differs, so "abc" against "abd" only shows the toast. The current password
        // is not checked here and is left to the server's answer.
        if(userId.isEmpty() || newPwd.isEmpty() || !newPwd.equals(conNewPwd)) {
            Toast.makeText(this, "Empty data or Passwords do not match!", Toast.LENGTH_LONG).show();
            return;
        }

        // Both callbacks dismiss the progress dialog. Only a successful change closes the screen,
        // so after an error the user can edit the fields and try again.
        RegistrationManager.getInstance().changePassword(userId, currentPwd, newPwd,
                new IAsyncResponse() {
                    @Override
                    public void onResponse(Object data) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(ChangePasswordActivity.this, "Password changed. Logout and login to verify", Toast.LENGTH_LONG).show();
                        finish();
                    }

                    @Override
                    public void onError(int errCode, String err) {
                        Utils.dismissProgressDialog();
                        Toast.makeText(ChangePasswordActivity.this, "Changing password failed. Check current email/password", Toast.LENGTH_LONG).show();
                    }
                });
        // Any progress dialog still open is dismissed before this one is shown, so only one is
        // visible, and the request callbacks close it.
        Utils.dismissProgressDialog();
        Utils.showProgressDialog(this, "Changing...", "Changing password for " + userId);
    }

}
