package app.chat2;

import android.view.View;
import android.widget.EditText;

import app.chat.model.UserInfo;
import com.cysara.xiuliao.AccountCenterActivity;

/**
 * Account screen actions. Value 0 closes, 1 opens the picker for any image type, 2 edits the
 * nickname, and any other value asks before logging out.
 */
public final class AccountCenterClick implements View.OnClickListener {
    public final int switching_field;
    public final AccountCenterActivity activity;

    public AccountCenterClick(AccountCenterActivity accountCenterActivity, int i) {
        this.switching_field = i;
        this.activity = accountCenterActivity;
    }

    @Override
    public final void onClick(View view) {
        String str;
        AccountCenterActivity accountCenterActivity = this.activity;
        switch (this.switching_field) {
            case 0:
                int i = AccountCenterActivity.defaultMode;
                accountCenterActivity.finish();
                return;
            case 1:
                accountCenterActivity.imagePickerLauncher.a("image/*");
                return;
            case 2:
                int i2 = AccountCenterActivity.defaultMode;
                EditText editText = new EditText(accountCenterActivity);
                UserInfo userInfo = accountCenterActivity.accountState;
                // The field is prefilled with the display name, else the username, else an empty
                // string, so it never receives null.
                if (userInfo != null && (str = userInfo.getDisplayName()) != null) {
                    editText.setText(str);
                } else {
                    UserInfo userInfo2 = accountCenterActivity.accountState;
                    if (userInfo2 != null) {
                        str = userInfo2.getUsername();
                    } else {
                        str = null;
                    }
                    if (str == null) {
                        str = "";
                    }
                    editText.setText(str);
                }
                // The cursor goes to the end of the prefilled text, so typing adds to it.
                editText.setSelection(editText.getText().length());
                editText.setHint("\u8bf7\u8f93\u5165\u6635\u79f0");
                h.h_2 builder = new h.h_2(accountCenterActivity).setTitle("\u4fee\u6539\u6635\u79f0").setView(editText);
                builder.a(null);
                // Saving is left to DialogClickHandler2 mode 0, which receives this field.
                DialogClickHandler2 dialogClickHandler2 = new DialogClickHandler2(0, editText, accountCenterActivity);
                builder.b("\u4fdd\u5b58", dialogClickHandler2);
                builder.c();
                return;
            default:
                int i3 = AccountCenterActivity.defaultMode;
                h.h_2 logoutBuilder = new h.h_2(accountCenterActivity).setTitle("\u9000\u51fa\u767b\u5f55");
                logoutBuilder.a.f = "\u786e\u5b9a\u8981\u9000\u51fa\u5f53\u524d\u8d26\u53f7\u5417\uff1f";
                logoutBuilder.a(null);
                // Logout itself happens only in DialogClickListener mode 0. This click only asks.
                logoutBuilder.b("\u9000\u51fa", new DialogClickListener(0, accountCenterActivity));
                logoutBuilder.c();
                return;
        }
    }
}
