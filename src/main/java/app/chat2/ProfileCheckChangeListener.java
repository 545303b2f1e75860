/*
 * Forwards each toggle of a switch on the profile screen to
 * ProfileActivity.updateNotificationState, along with the new checked state.
 */
package app.chat2;

import android.widget.CompoundButton;

import com.cysara.xiuliao.ProfileActivity;

public final class ProfileCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final ProfileActivity activity;

    public ProfileCheckChangeListener(ProfileActivity profileActivity, int kind) {
        this.kind = kind;
        this.activity = profileActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Both branches make the same call, so kind does not change behavior. The callback also
        // fires when code calls setChecked with a different value.
        switch (this.kind) {
            case 0:
                ProfileActivity.updateNotificationState(this.activity, isChecked);
                return;
            default:
                ProfileActivity.updateNotificationState(this.activity, isChecked);
                return;
        }
    }
}
