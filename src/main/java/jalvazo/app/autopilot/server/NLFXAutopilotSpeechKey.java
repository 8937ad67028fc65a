/*
 * Fetches the speech service account key for voice input by reusing the real server's post and
 * readAnswer, so it shares that server's configured URL and HTTP client. getServiceAccount blocks
 * while the request runs and records the future, so stopGetting, called from another thread, can
 * cancel it. The lock guards only that field.
 */
package jalvazo.app.autopilot.server;

import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.com.voiceinput.ServiceAccountGetter;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonObject;

/**
 * Asks the Autopilot service (the one of NLFXAutopilotRealServer) for the speech key of the user:
 * the user ID is POSTed as JSON to "/speech_key", and the service answers {"key": key} or
 * {"error": message}.
 */
public final class NLFXAutopilotSpeechKey implements ServiceAccountGetter {

    /**
     * The last request started, kept after it completes, which does no harm because cancelling a
     * completed future has no effect.
     */
    private CompletableFuture<HttpResponse<String>> future;

    public NLFXAutopilotSpeechKey() {
        this.future = null;
    }

    /**
     * The key (the service account's JSON), or null when the service gives none.
     */
    @Override
    public String getServiceAccount() {
        JsonObject json = new JsonObject();
        json.addProperty("user_id", NLFXAutopilot.getInstance().getUserID());

        CompletableFuture<HttpResponse<String>> future = NLFXAutopilotRealServer.post("/speech_key", json);
        synchronized (this) {
            this.future = future;
        }

        NLFXAutopilotRealServer.Answer answer = NLFXAutopilotRealServer.readAnswer(future);
        // A cancel or an unreachable service gives null and prints nothing here; a non-200 status
        // carries the message that readAnswer set and is printed.
        if (answer != null && answer.error != null) {
            System.out.println("[Autopilot] no speech key: " + answer.error);
        }

        // An answer with neither a key nor an error gives null, and so does an answer that has an
        // error but no key.
        return answer == null ? null : answer.key;
    }

    @Override
    public void stopGetting() {
        CompletableFuture<HttpResponse<String>> future = null;
        synchronized (this) {
            future = this.future;
        }

        if (future != null) {
            future.cancel(true);
        }
    }
}
