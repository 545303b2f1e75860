package app.chat2;

import android.view.View;

import androidx.constraintlayout.motion.widget.MotionLayout;

import com.cysara.xiuliao.ProfileActivity;

/**
 * Value 0 acts as back. Any other value toggles the motion layout. States are compared as raw
 * resource ids.
 */
public final class ProfileMotionClick implements View.OnClickListener {
    public final int switching_field;
    public final ProfileActivity activity;
    public final MotionLayout motionLayout;

    public ProfileMotionClick(ProfileActivity profileActivity, MotionLayout motionLayout, int i) {
        this.switching_field = i;
        this.activity = profileActivity;
        this.motionLayout = motionLayout;
    }

    @Override
    public final void onClick(View view) {
        ProfileActivity profileActivity = this.activity;
        MotionLayout motionLayout = this.motionLayout;
        switch (this.switching_field) {
            case 0:
                // While interaction is enabled and the state is 2131362191, back moves to
                // 2131362163 and the screen stays open. Otherwise it finishes.
                if (profileActivity.interactionEnabled) {
                    if (motionLayout.getCurrentState() == 2131362191) {
                        motionLayout.transitionToState(2131362163);
                        return;
                    }
                }
                profileActivity.finish();
                return;
            default:
                // States 2131362191 and 2131361994 both go to 2131362163, and every other state
                // goes to 2131362191. When interaction is disabled, nothing happens.
                if (profileActivity.interactionEnabled) {
                    int currentState = motionLayout.getCurrentState();
                    if (currentState == 2131362191) {
                        motionLayout.transitionToState(2131362163);
                    } else if (currentState == 2131361994) {
                        motionLayout.transitionToState(2131362163);
                    } else {
                        motionLayout.transitionToState(2131362191);
                    }
                }
                return;
        }
    }
}
