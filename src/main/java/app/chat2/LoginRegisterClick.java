/*
 * Opens the registration screen from the login screen and finishes the login activity, so going
 * back from registration does not return to login.
 */
package app.chat2;

import android.content.Intent;
import android.view.View;

import com.cysara.xiuliao.LoginActivity;
import com.cysara.xiuliao.RegisterActivity;

public final class LoginRegisterClick implements View.OnClickListener {
    public final int kind;
    public final LoginActivity activity;

    public LoginRegisterClick(LoginActivity loginActivity, int kind) {
        this.kind = kind;
        this.activity = loginActivity;
    }

    @Override
    public final void onClick(View view) {
        LoginActivity loginActivity = this.activity;
        // Both branches do the same thing, so kind has no effect on behavior.
        switch (this.kind) {
            case 0:
                loginActivity.startActivity(new Intent(loginActivity, RegisterActivity.class));
                loginActivity.finish();
                return;
            default:
                loginActivity.startActivity(new Intent(loginActivity, RegisterActivity.class));
                loginActivity.finish();
                return;
        }
    }
}
