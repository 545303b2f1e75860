package app.chat2;

import android.widget.Toast;

import com.cysara.xiuliao.IncomingCallActivity;

/**
 * Call-screen actions posted as runnables. Value 0 retries sending the answer and 1 retries sending
 * the offer (CallSetupAction steps 2 and 3), 2 ends the call with "key_exchange_failed". Any other
 * value shows the toast used when a camera switch fails.
 */
public final class IncomingCallRunnable implements Runnable {
    public final int kind;
    public final IncomingCallActivity activity;

    public IncomingCallRunnable(IncomingCallActivity incomingCallActivity, int kind) {
        this.kind = kind;
        this.activity = incomingCallActivity;
    }

    @Override
    public final void run() {
        IncomingCallActivity activity = this.activity;
        switch (this.kind) {
            case 0:
                new CallSetupAction(activity, 2).invoke();
                return;
            case 1:
                new CallSetupAction(activity, 3).invoke();
                return;
            case 2:
                activity.endCall("key_exchange_failed");
                return;
            default:
                Toast.makeText(activity, "\u6444\u50cf\u5934\u5207\u6362\u5931\u8d25", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
