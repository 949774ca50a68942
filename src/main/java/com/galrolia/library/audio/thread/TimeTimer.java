/*
 * Runs a countdown of a fixed duration on its own thread and publishes the remaining milliseconds
 * to observers about every 500 ms through RemainingTime. When the time runs out and
 * PlaybackService reports playback, it asks MainActivity on the UI thread to stop playback.
 * Interrupting the thread cancels the countdown without stopping playback.
 */
package com.galrolia.library.audio.thread;

import android.util.Log;

import com.galrolia.library.audio.activity.MainActivity;
import com.galrolia.library.audio.service.PlaybackService;

import java.util.Observable;
import java.util.Observer;

public class TimeTimer extends Thread {

    private long duration;
    private RemainingTime remainingTime;
    private volatile boolean running;
    private MainActivity context;

    public TimeTimer(long duration, MainActivity context) {
        this.duration = duration;
        remainingTime = new RemainingTime();
        setName("Time Timer");
        this.context = context;
    }

    @Override
    public void run() {
        super.run();
        final long startTime = System.currentTimeMillis();
        // The end time is fixed once, and the remaining time is recomputed from the clock on each
        // pass, so late wake-ups do not add up.
        long endTime = startTime + this.duration;
        running = true;
        // Example: a duration of 1200 ms reports about 1200, 700, 200 and then -300, after which
        // exceeded() ends the loop, so observers see a negative value last.
        while (!remainingTime.exceeded() && !isInterrupted()) {
            remainingTime.updateRemainingTime(endTime);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Log.w("TimeTimer", "Timer interupted.");
                running = false;
                return;
            }
        }
        running = false;
        // A timer cancelled between two sleeps leaves the loop here too, and must not stop playback.
        if (!isInterrupted() && PlaybackService.isPlaying()) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    context.stopPlayback();
                }
            });
        }

        // Reached only when the loop ends normally; an interrupt during sleep returns before this,
        // leaving the observers attached.
        remainingTime.deleteObservers();
    }

    public void setCurrentTimeListener(Observer listener) {
        remainingTime.addObserver(listener);

    }

    public class RemainingTime extends Observable {
        private long remainingTime;

        public RemainingTime() {
            // Holds the current clock time at first, which is positive, so exceeded() is false
            // before the first update.
            this.remainingTime = System.currentTimeMillis();
        }

        public boolean exceeded() {
            return this.remainingTime <= 0L;
        }

        public void updateRemainingTime(long endTime) {
            // setChanged must come first, or notifyObservers would not reach the observers; the
            // remaining milliseconds are passed as a Long.
            setChanged();
            this.remainingTime = endTime - System.currentTimeMillis();
            notifyObservers(remainingTime);
        }
    }

    /**
     * True from the start of run until the countdown ends or is interrupted, and false before the
     * thread starts.
     */
    public synchronized boolean isRunning() {
        return running;
    }
}
