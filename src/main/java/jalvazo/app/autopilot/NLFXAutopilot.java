/*
 * Holds the autopilot settings in the shared property store from Environments and runs queued
 * batches one at a time on its own background thread. The single instance is created lazily.
 * offerBatch appends to a first-in-first-out queue and wakes the worker. run takes each batch,
 * records it as currentBatch, and calls performBatch outside the lock, so other threads can query
 * or stop it meanwhile. When Life reports the application dead, stop clears alive, wakes the
 * worker so it exits, and stops the current batch as user-stopped.
 */
package jalvazo.app.autopilot;

import jalvazo.app.autopilot.event.NLFXAutopilotResult;
import jalvazo.com.env.Environments;
import jalvazo.com.life.Life;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

public final class NLFXAutopilot {

    /**
     * Property keys under which each setting is persisted through Environments.getProp().
     */
    private static final String PROP_USER_ID = "autopilot_user_id";

    private static final String PROP_SEMI_AUTO_MODE = "autopilot_semi_auto_mode";

    private static final String PROP_DIRECT_RUNNING = "autopilot_direct_running";

    private static final String PROP_VOICE_LANGUAGE = "autopilot_voice_language";

    private static final String PROP_VOICE_TO_SEND = "autopilot_voice_to_send";

    private static final String PROP_VOICE_NOICE_THRESHOLD = "autopilot_voice_noise_threshold";

    private static final String PROP_PERMIT_USER_DATA = "autopilot_permit_user_data";

    private static NLFXAutopilot instance = null;

    public static NLFXAutopilot getInstance() {
        if (instance == null) {
            instance = new NLFXAutopilot();
        }

        return instance;
    }

    /**
     * Cleared once by stop and never set again; the worker loop exits when it sees false.
     */
    private boolean alive;

    /**
     * Read and written only while holding this object's monitor, shared by offerBatch and the
     * worker thread.
     */
    private Deque<NLFXAutopilotBatch> batchQueue;

    /**
     * Set by run while a batch executes. It is cleared by run before waiting, and also by stop and
     * stopBatchByError, which makes the running queries report false at once.
     */
    private NLFXAutopilotBatch currentBatch;

    private NLFXAutopilot() {
        this.alive = true;
        this.batchQueue = new LinkedList<>();
        this.currentBatch = null;

        // The worker starts in the constructor, so the first getInstance call also starts batch
        // processing.
        Thread thread = new Thread(() -> {
            this.run();
        });
        thread.start();

        Life.getInstance().addOnDead(() -> {
            this.stop();
        });
    }

    /**
     * Generates a random UUID on first use and stores it, so later calls return the same
     * identifier; a blank stored value is replaced the same way.
     */
    public synchronized String getUserID() {
        String userID = Environments.getProp().getProperty(PROP_USER_ID, null);

        if (userID == null || userID.isBlank()) {
            UUID uuid = UUID.randomUUID();
            userID = uuid == null ? null : uuid.toString();

            if (userID != null && !userID.isBlank()) {
                Environments.getProp().setProperty(PROP_USER_ID, userID);
            }
        }

        return userID;
    }

    public synchronized boolean isSemiAuto() {
        return Environments.getProp().getBoolProperty(PROP_SEMI_AUTO_MODE, false);
    }

    public synchronized void setSemiAuto(boolean semiAuto) {
        Environments.getProp().setProperty(PROP_SEMI_AUTO_MODE, semiAuto);
    }

    public synchronized boolean isDirectlyRunnable() {
        return Environments.getProp().getBoolProperty(PROP_DIRECT_RUNNING, false);
    }

    public synchronized void setDirectlyRunnable(boolean directlyRunnable) {
        Environments.getProp().setProperty(PROP_DIRECT_RUNNING, directlyRunnable);
    }

    /**
     * The property is read under the lock, and the default is chosen outside it. A missing or
     * blank value gives "ja-JP" when Environments reports Japanese, and "en-US" otherwise.
     */
    public String getVoiceLanguage() {
        String voiceLanguage = null;
        synchronized (this) {
            voiceLanguage = Environments.getProp().getProperty(PROP_VOICE_LANGUAGE, null);
        }

        voiceLanguage = voiceLanguage == null ? null : voiceLanguage.trim();
        if (voiceLanguage == null || voiceLanguage.isEmpty()) {
            if (Environments.isJapanese()) {
                voiceLanguage = "ja-JP";
            } else {
                voiceLanguage = "en-US";
            }
        }

        return voiceLanguage;
    }

    /**
     * A blank or null value removes the key instead of storing it, so the getter falls back to its
     * locale default.
     */
    public synchronized void setVoiceLanguage(String voiceLanguage) {
        voiceLanguage = voiceLanguage == null ? null : voiceLanguage.trim();
        if (voiceLanguage == null || voiceLanguage.isEmpty()) {
            Environments.getProp().removeProperty(PROP_VOICE_LANGUAGE);
        } else {
            Environments.getProp().setProperty(PROP_VOICE_LANGUAGE, voiceLanguage);
        }
    }

    /**
     * Defaults to true when the key has never been set.
     */
    public synchronized boolean isVoiceToSend() {
        return Environments.getProp().getBoolProperty(PROP_VOICE_TO_SEND, true);
    }

    public synchronized void setVoiceToSend(boolean voiceToSend) {
        Environments.getProp().setProperty(PROP_VOICE_TO_SEND, voiceToSend);
    }

    /**
     * A missing value reads as -1.0, and any value not above zero gives 0.005; for example, a
     * stored 0.0 returns 0.005 and a stored 0.02 returns 0.02.
     */
    public double getVoiceNoiseThreshold() {
        double voiceNoiseThr = -1.0;
        synchronized (this) {
            voiceNoiseThr = Environments.getProp().getDoubleProperty(PROP_VOICE_NOICE_THRESHOLD, -1.0);
        }

        if (voiceNoiseThr > 0.0) {
            return voiceNoiseThr;
        } else {
            return 0.005;
        }
    }

    public synchronized void setVoiceNoiseThreshold(double voiceNoiseThreshold) {
        Environments.getProp().setProperty(PROP_VOICE_NOICE_THRESHOLD, voiceNoiseThreshold);
    }

    public synchronized boolean isPermittingUserData() {
        return Environments.getProp().getBoolProperty(PROP_PERMIT_USER_DATA, false);
    }

    public synchronized void setPermittingUserData(boolean permittingUserData) {
        Environments.getProp().setProperty(PROP_PERMIT_USER_DATA, permittingUserData);
    }

    /**
     * notifyAll wakes the worker if it is waiting in run for a batch; a null batch is ignored.
     */
    public void offerBatch(NLFXAutopilotBatch batch) {
        if (batch == null) {
            return;
        }

        synchronized (this) {
            this.batchQueue.offer(batch);
            this.notifyAll();
        }
    }

    /**
     * A stopped batch counts as manual, so this returns false once the current batch is no longer
     * alive, as well as when none is running.
     */
    public boolean isBatchRunningAutomatically() {
        NLFXAutopilotBatch batch = null;
        synchronized (this) {
            batch = this.currentBatch;
        }

        return batch == null ? false : !batch.isManual();
    }

    public boolean isBatchRunningManually() {
        NLFXAutopilotBatch batch = null;
        synchronized (this) {
            batch = this.currentBatch;
        }

        return batch == null ? false : batch.isManual();
    }

    /**
     * The batch reference is copied under the lock, but restartBatch is called outside it, because
     * that call may block until the batch pauses.
     */
    public void restartBatchManually(NLFXAutopilotResult result) {
        NLFXAutopilotBatch batch = null;
        synchronized (this) {
            batch = this.currentBatch;
        }

        if (batch != null) {
            batch.restartBatch(result, true);
        }
    }

    /**
     * currentBatch is cleared before the batch is stopped, so queries stop reporting it even while
     * performBatch is still unwinding on the worker.
     */
    public void stopBatchByError() {
        NLFXAutopilotBatch batch = null;
        synchronized (this) {
            batch = this.currentBatch;
            this.currentBatch = null;
        }

        if (batch != null) {
            batch.stopBatchByError();
        }
    }

    /**
     * Only the first call changes alive and notifies; the batch is stopped outside the lock,
     * because stopping calls into the batch and its dialog.
     */
    private void stop() {
        NLFXAutopilotBatch batch = null;
        synchronized (this) {
            if (this.alive) {
                this.alive = false;
                this.notifyAll();
            }

            if (this.currentBatch != null) {
                batch = this.currentBatch;
                this.currentBatch = null;
            }
        }

        if (batch != null) {
            batch.stopBatchByUser();
        }
    }

    /**
     * Waits for a batch, runs it, and repeats until alive is false.
     */
    private void run() {
        NLFXAutopilotBatch batch = null;

        while (true) {
            batch = null;

            synchronized (this) {
                this.currentBatch = null;

                // The wait sits inside a loop that polls again after every wakeup, so spurious or
                // unrelated notifications only cause another poll.
                while (this.alive) {
                    batch = this.batchQueue.poll();

                    if (batch != null) {
                        break;
                    }

                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // Once stopped, the worker exits even if batches are still queued, and they are
                // never run.
                if (!this.alive) {
                    break;
                }

                this.currentBatch = batch;
            }

            // Any Throwable from a batch is caught and printed, so one failing batch does not end
            // the worker thread.
            try {
                if (batch != null) {
                    batch.performBatch();
                }

            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
