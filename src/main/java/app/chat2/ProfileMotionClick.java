package app.chat2;

import android.view.View;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.cysara.xiuliao.ProfileActivity;
import com.cysara.xiuliao.R;

/**
 * Value 0 acts as back. Any other value toggles the motion layout.
 */
public final class ProfileMotionClick implements View.OnClickListener {
    public final int kind;
    public final ProfileActivity activity;
    public final MotionLayout motionLayout;

    public ProfileMotionClick(ProfileActivity profileActivity, MotionLayout motionLayout, int kind) {
        this.kind = kind;
        this.activity = profileActivity;
        this.motionLayout = motionLayout;
    }

    @Override
    public final void onClick(View view) {
        ProfileActivity profileActivity = this.activity;
        MotionLayout motionLayout = this.motionLayout;
        switch (this.kind) {
            case 0:
                // While interaction is enabled and the state is profileExpanded, back moves to
                // profileStart and the screen stays open. Otherwise it finishes.
                if (profileActivity.interactionEnabled) {
                    if (motionLayout.getCurrentState() == R.id.profileExpanded) {
                        motionLayout.transitionToState(R.id.profileStart);
                        return;
                    }
                }
                profileActivity.finish();
                return;
            default:
                // States profileExpanded and profileDragged both go to profileStart, and every other
                // state goes to profileExpanded. When interaction is disabled, nothing happens.
                if (profileActivity.interactionEnabled) {
                    int currentState = motionLayout.getCurrentState();
                    if (currentState == R.id.profileExpanded) {
                        motionLayout.transitionToState(R.id.profileStart);
                    } else if (currentState == R.id.profileDragged) {
                        motionLayout.transitionToState(R.id.profileStart);
                    } else {
                        motionLayout.transitionToState(R.id.profileExpanded);
                    }
                }
                return;
        }
    }
}
