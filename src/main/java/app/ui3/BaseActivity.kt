package app.ui3

import J0.l_2
import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.lifecycle.O_2
import androidx.lifecycle.v_2
import androidx.lifecycle.x_2
import e1.c_2

/**
 * An abstract Activity that holds a lifecycle registry and passes key events through c_2 before
 * normal handling.
 */
abstract class BaseActivity : Activity(), v_2, l_2 {
        private val lifecycleRegistry = x_2(this)

        /**
         * Goes straight to Activity.dispatchKeyEvent, skipping the override below. It is final, so
         * subclasses cannot change this path.
         */
        final override fun b(event: KeyEvent): Boolean {
                return super.dispatchKeyEvent(event)
        }

        override fun onCreate(savedInstanceState: Bundle?) {
                super.onCreate(savedInstanceState)
                O_2.b(this)
        }

        override fun onSaveInstanceState(outState: Bundle) {
                // H() on the registry runs before the superclass saves state.
                lifecycleRegistry.H()
                super.onSaveInstanceState(outState)
        }

        override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                val window = window.decorView
                // Only when c_2.u returns false does c_2.v get the event, with this activity
                // passed in two argument positions.
                if (c_2.u(window, event)) {
                        return true
                }
                return c_2.v(this, window, this, event)
        }

        final override fun dispatchKeyShortcutEvent(event: KeyEvent): Boolean {
                val window = window.decorView
                // This is the same first check as dispatchKeyEvent, but it falls back to the plain
                // superclass handler.
                if (c_2.u(window, event)) {
                        return true
                }
                return super.dispatchKeyShortcutEvent(event)
        }
}
