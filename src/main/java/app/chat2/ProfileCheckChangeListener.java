package app.chat2;

import android.widget.CompoundButton;

import com.cysara.xiuliao.ProfileActivity;

/**
 * Both values pass the new checked state to updateNotificationState. A setChecked call from code
 * also triggers an update.
 */
public final class ProfileCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final int switching_field;
    public final ProfileActivity activity;

    public ProfileCheckChangeListener(ProfileActivity profileActivity, int i) {
        this.switching_field = i;
        this.activity = profileActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        switch (this.switching_field) {
            case 0:
                ProfileActivity.updateNotificationState(this.activity, z);
                return;
            default:
                ProfileActivity.updateNotificationState(this.activity, z);
                return;
        }
    }
}
