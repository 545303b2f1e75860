// Library-internal branches split out of DispatchRunnable.kt that nothing in the app reaches, kept out of the build.
package app.ui.handlers

import android.content.Context
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.SearchView.SearchAutoComplete
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.A_2
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputLayout
import com.cysara.xiuliao.ChatActivity

import app.appbar.ToolbarPanelController
import app.audio.SoundPoolHolder
import app.chat3.RichMessageViewHolder
import app.core.HandlerCallbackHolder
import app.dragging.SheetState
import app.executor.LongPolling
import app.executor.SerialExecutorState
import app.fragments.ActivityRef
import app.fragments.DialogDismissHandler
import app.fragments.DropDownField
import app.futures.CancellableFuture
import app.lists.Server
import app.logging.LogHelper
import app.media.PlayerResource
import app.menus.StagedMenu
import app.messenger.WebSocketThread
import app.scrolling.ListAutoScroller
import app.sheets.SettleTracker
import app.tasklog.TaskLogging
import app.tasks.TaskEntry
import app.tasks.TaskScheduler
import app.widgets.ResettableListView

import java.util.concurrent.ThreadPoolExecutor
import java.util.logging.Level

/**
 * Runs one of many posted or queued jobs through a single Runnable: kind picks the branch, and
 * target is cast to the object that branch works on. Most branches act once and return. Kind 6
 * repeats by reposting itself to its view every animation frame, and kind 7 loops over a task
 * scheduler until no task is left. Kind 3 drains a serial queue through drainQueue, which shares
 * the queue's lock and running state with any other worker. A kind with no branch does nothing.
 */
class DispatchRunnable(
    val kind: Int,
    val target: Any,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Calling jumpDrawablesToCurrentState right after the click skips the drawable
                // transition the click would start, so the view shows its new state at once.
                val end = (target as TextInputLayout).w.f0
                end.performClick()
                end.jumpDrawablesToCurrentState()
            }
            1 -> {
                val holder = target as HandlerCallbackHolder
                val self = holder.callback as LongPolling
                // getAndSet swaps the task out atomically, so only the run that finds a task
                // pending removes the callback; a later run finds null and does nothing.
                if (self.task.getAndSet(null) != null) {
                    (holder.handler as Handler).removeCallbacks(holder.callback as LongPolling)
                }
            }
            2 -> (target as Runnable).run()
            3 -> try {
                drainQueue()
            } catch (t: Error) {
                val task = target as SerialExecutorState
                synchronized(task.queue) { task.running = 1 }
                throw t
            }
            4 -> (target as CancellableFuture).cancel(true)
            5 -> {
                val holder = target as WebSocketThread
                holder.reference = null
                holder.owner = null
            }
            6 -> {
                val scroller = target as ListAutoScroller
                // Nothing happens once animating is false, so the chain of reposts below ends.
                if (scroller.animating) {
                    val animator = scroller.needsReset
                    val ani = scroller.scrollAnimator
                    // A pending reset restarts the ramp: start and delta time become now, and
                    // stopTime -1 keeps the stop test below from firing until stopTime is set
                    // positive.
                    if (animator) {
                        scroller.needsReset = false
                        val now = AnimationUtils.currentAnimationTimeMillis()
                        ani.startTime = now
                        ani.stopTime = -1L
                        ani.deltaTime = now
                        ani.stopValue = .5f
                    }
                    // Stops after the ramp-down that follows a set stop time has fully passed, or
                    // at once when shouldAnimate is false; in both cases no further frame is
                    // posted.
                    if (ani.stopTime > 0L && AnimationUtils.currentAnimationTimeMillis() > ani.stopTime + ani.rampDownDuration || !scroller.shouldAnimate()) {
                        scroller.animating = false
                    } else {
                        val needsInput = scroller.needsCancel
                        val v = scroller.target
                        // The synthetic ACTION_CANCEL is sent once per request and ends any touch
                        // sequence the target view is tracking before the list moves under it; the
                        // event is recycled because it was obtained from the pool.
                        if (needsInput) {
                            scroller.needsCancel = false
                            val time = SystemClock.uptimeMillis()
                            val cancel = MotionEvent.obtain(
                                time,
                                time,
                                MotionEvent.ACTION_CANCEL,
                                0f,
                                0f,
                                0
                            )
                            v.onTouchEvent(cancel)
                            cancel.recycle()
                        }
                        // The reset step above gives deltaTime a real time, so zero means the ramp
                        // was never started.
                        if (ani.deltaTime == 0L) throw RuntimeException("Cannot compute scroll delta before calling start()")
                        val currentTime = AnimationUtils.currentAnimationTimeMillis()
                        val timePoint = ani.valueAt(currentTime)
                        val durationMillis = currentTime - ani.deltaTime
                        ani.deltaTime = currentTime
                        // 4t-4t² is 0 at t=0 and t=1 and peaks at 1 when t=0.5; for example, 16 ms
                        // since the last frame, t=0.25 and velocity 2 give 16*0.75*2 = 24,
                        // truncated toward zero.
                        val dt = (durationMillis * (timePoint * 4 + -4 * timePoint * timePoint) * ani.velocity).toInt()
                        scroller.listView.scrollListBy(dt)
                        // The same runnable is reposted for the next frame, so one instance drives
                        // the whole scroll.
                        v.postOnAnimation(this)
                    }
                }
            }
            // Pulls tasks until awaitNextTask returns null; the scheduler lock is held only while
            // picking a task, not while running it.
            7 -> while (true) {
                val source = target as TaskScheduler
                var task: TaskEntry?
                synchronized(source) {
                    task = source.awaitNextTask()
                }
                if (task == null) {
                    break
                }
                val run = task!!.group!!
                val incomingQueue = target as TaskScheduler
                // Timing is taken only when FINE logging is on; otherwise start stays -1 and is
                // never read.
                val logPerformance = TaskScheduler.logger.isLoggable(Level.FINE)

                var start: Long = -1
                if (logPerformance) {
                    start = System.nanoTime()
                    TaskLogging.log(task!!, run, "starting")
                }

                var completedNormally = false
                try {
                    try {
                        TaskScheduler.runTask(incomingQueue, task!!)
                        completedNormally = true
                    } finally {
                        // A failed task hands the remaining work to a fresh run on the executor
                        if (!completedNormally) {
                            (incomingQueue.backend.executor as ThreadPoolExecutor).execute(this)
                        }
                    }
                } finally {
                    // This runs whether or not the task threw, so a failed run is still logged
                    // with the prefix chosen by completedNormally; after a throw, the exception
                    // still leaves this loop and ends this run.
                    if (logPerformance) {
                        val elapsed = System.nanoTime() - start
                        val prefix = if (completedNormally) "finished run in " else "failed a run in "
                        TaskLogging.log(
                            task!!, run, prefix + TaskLogging.formatDuration(
                                elapsed
                            )
                        )
                    }
                }
            }
            8 -> (target as SheetState).setState(0)
            9 -> {
                val handler = target as DialogDismissHandler
                handler.dismissListener.onDismiss(handler.dialog)
            }
            10 -> {
                val holder = target as ActivityRef
                if (holder.extraState != null) holder.ensureExtraState()
            }
            11 -> (target as DropDownField).runPending(true)
            12 -> {
                val holder = target as A_2
                // f is read and replaced with A_2.k in one locked step, so each stored value is
                // passed to h by only one run, and h is called after the lock is released.
                val value =
                    synchronized(holder.a) {
                        val value = holder.f
                        holder.f = A_2.k
                        value
                    }
                holder.h(value)
            }
            13 -> {
                val self = target as SettleTracker
                // posted is reset before the settle call below, so the tracker is not left marked
                // as posted once this run has started.
                self.posted = false
                val sheet = self.behavior as BottomSheetBehavior<*>
                // While continueSettling reports more movement, settle is called again with the
                // same target state; once movement ends, a sheet still in STATE_SETTLING is handed
                // the target state through F.
                val current = sheet.Q?.continueSettling() == true
                if (current)
                    self.settle(self.targetState)
                else if (sheet.P == BottomSheetBehavior.STATE_SETTLING)
                    sheet.F(self.targetState)
            }
            14 -> {
                val holder = target as ToolbarPanelController
                val callback = holder.windowCallback
                val menu = holder.obtainMenu()

                // Updates are suspended only when the menu is a StagedMenu, so clearing and
                // refilling it take effect together; the finally block resumes them even if a
                // callback throws.
                val mb = menu as? StagedMenu
                mb?.suspendUpdates()
                try {
                    menu.clear()
                    // If either callback returns false, the menu is cleared again so no half-built
                    // menu is left; onPreparePanel receives a null view.
                    if (callback.onCreatePanelMenu(0, menu) && callback.onPreparePanel(0, null, menu))
                        Unit
                    else menu.clear()
                } finally {
                    mb?.resumeUpdates()
                }
            }
            15 -> {
                val listView = target as ResettableListView
                listView.pendingRunnable = null
                listView.drawableStateChanged()
            }
            16 -> {
                val holder = target as SearchAutoComplete
                // The keyboard is requested only while z is true, and z is then set false, so one
                // request is made each time z is set.
                if (holder.z) {
                    (holder.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(holder, 0)
                    holder.z = false
                }
            }
            17 -> (target as Toolbar).u()
            18 -> {
                val h = target as Server
                val lis = h.fadeAnimator
                // State 1 cancels the running animation first and state 2 goes straight on; any
                // other state returns without fading.
                when (h.animationState) {
                    1 -> lis.cancel()
                    2 -> Unit
                    else -> return
                }

                // Fades from the current animated value to 0 over 500 ms, for example from 0.8
                // down to 0; state 3 is set first, so a repeat run returns early at the check
                // above.
                h.animationState = 3
                lis.setFloatValues(lis.animatedValue as Float, 0f)
                lis.setDuration(500L)
                lis.start()
            }
            19 -> (target as StaggeredGridLayoutManager).E0()
            21 -> {
                val container = target as SoundPoolHolder
                // Each stream is reset, and any held session is released with its owner and both
                // session fields cleared, so a second pass finds nothing to release.
                val iterator = container.streams.iterator()
                while (iterator.hasNext()) {
                    val soundStream = iterator.next()
                    soundStream.reset(true)
                    soundStream.session?.let {
                        it.release(soundStream.sessionOwner)
                        soundStream.session = null
                        soundStream.sessionData = null
                    }
                }

                // The player resource is released once and set to null, and state is cleared
                // whether or not a resource was present.
                val audioRenderer = container.playerHolder
                val resource = audioRenderer.resource as PlayerResource?
                if (resource != null) {
                    resource.release()
                    audioRenderer.resource = null
                }
                audioRenderer.state = null
            }
        }
    }

    /**
     * Runs queued Runnables one after another on the calling thread until the queue is empty; only
     * one caller drains at a time, because a caller that finds running at 4 returns at once.
     */
    fun drainQueue() {
        var hasSetRunning = false
        var interruptedDuringTask = false

        val queue = target as SerialExecutorState
        try {
            while (true) {
                val task: Runnable = synchronized(queue.queue) {
                    // State 4 marks a worker as draining the queue, 1 marks it idle
                    if (!hasSetRunning) {
                        if (queue.running == 4) {
                            return
                        }
                        // The claim happens once per call, on the first pass, and batches counts
                        // each drain that starts.
                        queue.batches++
                        queue.running = 4
                        hasSetRunning = true
                    }

                    val queuedItem = queue.queue.poll()
                    // running goes back to 1 in the same locked step that finds the queue empty,
                    // so no other holder of the lock sees an empty queue while running is still 4.
                    if (queuedItem == null) {
                        queue.running = 1
                        return
                    }
                    queuedItem
                }

                // Thread.interrupted clears the flag before each task, so an interrupt left by one
                // task does not reach the next; whether any interrupt was seen is remembered and
                // restored in the finally block.
                interruptedDuringTask = interruptedDuringTask or Thread.interrupted()
                try {
                    task.run()
                } catch (e: RuntimeException) {
                    LogHelper.warn("SequentialExecutor", "Exception while executing runnable $task", e)
                }
            }
        } finally {
            if (interruptedDuringTask) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
