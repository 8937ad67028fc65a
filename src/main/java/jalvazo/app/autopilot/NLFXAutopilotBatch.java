/*
 * Runs a queue of events, each holding operations, in order on the autopilot worker thread while
 * notifying a batch dialog of progress. Each operation runs through an FXThread, and its result
 * may ask the batch to pause, either for a fixed time or until restartBatch supplies a new result.
 * In semi-automatic mode, a result carrying a GoingManually handler pauses without limit and
 * switches to manual mode. alive, pausing, pausingResult, the event queue and the current event
 * are guarded by this object's monitor, and wait and notifyAll coordinate the worker with threads
 * that offer events, restart or stop.
 */
package jalvazo.app.autopilot;

import jalvazo.app.NLFXMainController;
import jalvazo.app.autopilot.event.GoingManually;
import jalvazo.app.autopilot.event.NLFXAutopilotEvent;
import jalvazo.app.autopilot.event.NLFXAutopilotOperation;
import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.app.autopilot.ui.batchdialog.NLFXAutopilotBatchDialog;
import jalvazo.app.project.NLFXProjectController;
import jalvazo.com.fx.FXThread;

import java.util.Deque;
import java.util.LinkedList;

import javafx.application.Platform;

public final class NLFXAutopilotBatch {

    /**
     * Milliseconds the worker waits after announcing an event before running its operations; any
     * notifyAll on this object, such as a new event, can end the wait sooner.
     */
    private static final long EVENT_BUFFER_TIME = 1000L;

    /**
     * Cleared once by stopBatch; every loop and wait in this class rechecks it.
     */
    private boolean alive;

    /**
     * Non-null only while a pause is in manual mode; isManual reports true then.
     */
    private GoingManually goingManually;

    private boolean pausing;

    /**
     * The result handed over by restartBatch, which pauseBatch returns to continue the pause loop.
     */
    private NLFXAutopilotResult pausingResult;

    private Deque<NLFXAutopilotEvent> eventQueue;

    private NLFXAutopilotEvent currentEvent;

    private NLFXAutopilotBatchDialog batchDialog;

    private NLFXProjectController projectController;

    protected NLFXAutopilotBatch(NLFXMainController mainController) {
        this(mainController, null);
    }

    protected NLFXAutopilotBatch(NLFXProjectController projectController) {
        this(projectController == null ? null : projectController.getMainController(), projectController);
    }

    private NLFXAutopilotBatch(NLFXMainController mainController, NLFXProjectController projectController) {
        this.alive = true;
        this.goingManually = null;
        this.pausing = false;
        this.pausingResult = null;
        this.eventQueue = new LinkedList<>();
        this.currentEvent = null;
        this.batchDialog = new NLFXAutopilotBatchDialog(this, mainController);
        this.projectController = projectController;
    }

    public void setProjectController(NLFXProjectController projectController) {
        this.projectController = projectController;
    }

    /**
     * A stopped batch also counts as manual.
     */
    protected synchronized boolean isManual() {
        if (this.goingManually != null || !this.alive) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Called under the lock from pauseBatch; the dialog and handler are updated at once on the FX
     * thread, or queued to it from the worker.
     */
    private void startManually(GoingManually goingManually) {
        if (goingManually == null) {
            return;
        }

        this.goingManually = goingManually;

        if (Platform.isFxApplicationThread()) {
            if (this.batchDialog != null) {
                this.batchDialog.startStubMode();
            }

            goingManually.onGoingManually(true);

        } else {
            Platform.runLater(() -> {
                if (this.batchDialog != null) {
                    this.batchDialog.startStubMode();
                }

                goingManually.onGoingManually(true);
            });
        }
    }

    /**
     * The handler is copied to a local before the field is cleared, because a queued runLater
     * lambda runs after the field is already null.
     */
    private void endManually() {
        if (this.goingManually == null) {
            return;
        }

        GoingManually goingManually = this.goingManually;

        if (Platform.isFxApplicationThread()) {
            if (this.batchDialog != null) {
                this.batchDialog.endStubMode();
            }

            goingManually.onGoingManually(false);

        } else {
            Platform.runLater(() -> {
                if (this.batchDialog != null) {
                    this.batchDialog.endStubMode();
                }

                goingManually.onGoingManually(false);
            });
        }

        this.goingManually = null;
    }

    /**
     * A zero pausingTime does not pause, a positive one pauses for that many milliseconds, and a
     * negative one pauses until restartBatch or a stop. Returns the restart result, or null on
     * timeout, on stop, or when a pause is already active.
     */
    private NLFXAutopilotResult pauseBatch(long pausingTime, GoingManually goingManually) {
        if (pausingTime == 0l) {
            return null;
        }

        synchronized (this) {
            if (this.pausing || !this.alive) {
                return null;
            }

            if (goingManually != null) {
                this.startManually(goingManually);
            }

            this.pausing = true;
            this.pausingResult = null;
            // Wakes any restartBatch caller that is waiting for the batch to pause.
            this.notifyAll();

            if (pausingTime > 0l) {
                // Other wakeups, such as an offered event, do not shorten the pause.
                long endTime = System.currentTimeMillis() + pausingTime;
                long restTime = pausingTime;
                while (this.pausing && this.alive && restTime > 0l) {
                    try {
                        this.wait(restTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The remaining time is recomputed after each wakeup: a 5000 ms pause woken
                    // after 2000 ms waits 3000 ms more.
                    restTime = endTime - System.currentTimeMillis();
                }

                // A timed pause ends manual mode itself, whereas an unlimited pause relies on
                // restartBatch or stopBatch to do so.
                this.endManually();
                this.pausing = false;

            } else {
                while (this.pausing && this.alive) {
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // A stopped batch returns null even when a result was handed over, so the caller
            // treats it as the end of pausing.
            return this.alive ? this.pausingResult : null;

        }
    }

    public void restartBatchAutomatically(NLFXAutopilotResult result) {
        this.restartBatch(result, false);
    }

    /**
     * Blocks the caller until the batch pauses or stops; wait releases the monitor so pauseBatch
     * can proceed. If the batch stops without pausing, nothing is handed over.
     */
    protected synchronized void restartBatch(NLFXAutopilotResult result, boolean goneManually) {
        while (!this.pausing && this.alive) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (this.pausing) {
            if (goneManually) {
                this.endManually();
            }

            this.pausing = false;
            this.pausingResult = result;
            this.notifyAll();
        }
    }

    /**
     * The dialog is told outside the lock, so its handling never runs while the monitor is held.
     */
    protected void offerEvent(NLFXAutopilotEvent event) {
        if (event == null) {
            return;
        }

        synchronized (this) {
            this.eventQueue.offer(event);
            this.notifyAll();
        }

        if (this.batchDialog != null) {
            this.batchDialog.offerEvent(event);
        }
    }

    public void stopBatchByUser() {
        this.stopBatch(BatchEndingStatus.USER_STOPPED);
    }

    public void stopBatchByError() {
        this.stopBatch(BatchEndingStatus.ERRROR);
    }

    /**
     * Both notifyAll calls release every waiter, including a pause and a blocked restartBatch. The
     * current event is stopped outside the lock, and the dialog receives this status.
     */
    private void stopBatch(BatchEndingStatus endingStatus) {
        NLFXAutopilotEvent event = null;
        synchronized (this) {
            if (this.alive) {
                this.alive = false;
                this.notifyAll();
            }

            if (this.pausing) {
                this.endManually();
                this.pausing = false;
                this.pausingResult = null;
                this.notifyAll();
            }

            if (this.currentEvent != null) {
                event = this.currentEvent;
                this.currentEvent = null;
            }
        }

        if (event != null) {
            event.stopOperations();
        }

        if (this.batchDialog != null) {
            this.batchDialog.onEndingBatch(endingStatus);
        }
    }

    /**
     * Nothing runs if the dialog refuses to start. Events offered after the queue first comes up
     * empty are not run by this call.
     */
    protected void performBatch() {
        boolean started;
        if (this.batchDialog != null) {
            started = this.batchDialog.onStartingBatch();
        } else {
            started = true;
        }
        if (!started) {
            return;
        }

        int numEvents = 0;
        boolean semiAutoInit = NLFXAutopilot.getInstance().isSemiAuto();
        BatchEndingStatus endingStatus = BatchEndingStatus.SUCCEEDED;
        NLFXAutopilotEvent event;
        while (true) {
            event = null;
            // The current event becomes null once the queue is empty or the batch is stopped,
            // which ends the loop.
            synchronized (this) {
                if (this.alive) {
                    event = this.eventQueue.poll();
                }
                this.currentEvent = event;
            }

            if (event == null) {
                break;
            }

            if (this.batchDialog != null) {
                this.batchDialog.onStartingEvent(event);
            }

            synchronized (this) {
                try {
                    this.wait(EVENT_BUFFER_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!this.alive) {
                    /*--- batch has been stopped ---*/
                    break;
                }
            }

            NLFXAutopilotOperation[] operations;
            NLFXAutopilotResult result;
            FXThread<NLFXAutopilotResult> thread;
            long pausingTime;
            boolean errorInEvent = false;
            // The mode is re-read for each event, so a change made during the batch applies from
            // the next event on.
            boolean semiAuto = NLFXAutopilot.getInstance().isSemiAuto();
            operations = event.getOperations();

            if (operations != null && operations.length > 0) {
                operationLoop: for (int i = 0; i < operations.length; i++) {
                    NLFXAutopilotOperation operation = operations[i];

                    if (operation == null) {
                        continue;
                    }

                    // The first operation relies on the stop check made after the buffer wait;
                    // later ones check before each run.
                    if (i > 0) {
                        synchronized (this) {
                            if (!this.alive) {
                                /*--- batch has been stopped ---*/
                                errorInEvent = true;
                                break;
                            }
                        }
                    }

                    thread = new FXThread<>(() -> {
                        return operation.performOperation(this.projectController, semiAuto);
                    });
                    // A thrown error or a failed or null result ends this event with an error, and
                    // the remaining operations are skipped.
                    result = thread.getResult();
                    if (thread.getThrown() != null) {
                        thread.getThrown().printStackTrace();
                        errorInEvent = true;
                        break operationLoop;
                    }

                    if (result == null || !result.isSucceeded()) {
                        errorInEvent = true;
                        break operationLoop;
                    }

                    /*--- pause and wait ---*/
                    while (true) {
                        // Each resumed result can ask for another pause, so the loop repeats until
                        // a pause yields null. For example, a non-manual result with pausing time
                        // 3000 pauses 3000 ms, and if no restart arrives, null ends the loop.
                        if (semiAuto && result.getGoingManually() != null) {
                            pausingTime = -1l;
                        } else {
                            pausingTime = result.getPausingTime();
                        }

                        if (pausingTime != 0l) {
                            synchronized (this) {
                                if (!this.alive) {
                                    /*--- batch has been stopped ---*/
                                    errorInEvent = true;
                                    break operationLoop;
                                }
                            }
                            result = this.pauseBatch(pausingTime, semiAuto ? result.getGoingManually() : null);
                        } else {
                            result = null;
                        }

                        if (result == null) {
                            break;
                        }

                        if (!result.isSucceeded()) {
                            errorInEvent = true;
                            break operationLoop;
                        }
                    }
                }
            }

            // An error in one event ends the whole batch, so later queued events are not run.
            if (errorInEvent) {
                /*---  error in event ---*/
                endingStatus = BatchEndingStatus.ERRROR;
                break;
            }

            if (this.batchDialog != null) {
                // The dialog receives the zero-based index of the event that just finished, and
                // numEvents then counts it.
                this.batchDialog.onEndingEvent(numEvents);
            }

            numEvents++;
        }

        // The semi-auto setting read at the start is restored, so changes made while the batch ran
        // do not persist.
        NLFXAutopilot.getInstance().setSemiAuto(semiAutoInit);

        synchronized (this) {
            // After a stop, the status is null here because stopBatch has already reported its own
            // status to the dialog.
            if (!this.alive) {
                endingStatus = null;
            }
        }

        if (this.batchDialog != null) {
            this.batchDialog.onEndingBatch(endingStatus);
        }
    }
}
