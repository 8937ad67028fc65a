/*
 * Talks to the Autopilot HTTP service for conversion and lends its request helpers to the
 * speech-key getter. post builds the request and sends it without waiting, and readAnswer blocks
 * on the future and maps the response to an Answer. convertToSource ties the two together and
 * keeps the request in flight in a field, so stop, called from another thread, can cancel it. That
 * field is read and written only under the object's lock, and the stopped flag is checked both
 * before waiting and after.
 */
package jalvazo.app.autopilot.server;

import jalvazo.app.autopilot.NLFXAutopilot;
import jalvazo.com.env.Environments;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

/**
 * Asks the Autopilot service, whose base URL is the setting "autopilot_server_url": the command,
 * the user ID and the user-data permission are POSTed as JSON to "/convert", and the service
 * answers {"source": [lines]} or {"error": message}. stop() cancels the request.
 */
public final class NLFXAutopilotRealServer extends NLFXAutopilotServer {

    private static final String PROP_SERVER_URL = "autopilot_server_url";

    private static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8292";

    /**
     * One client shared by every instance and by the speech-key getter.
     */
    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /**
     * The JSON of the service's answers; the fields a request does not give stay null.
     */
    static final class Answer {
        String[] source;
        String key;
        String error;
    }

    /**
     * Starts the POST of the JSON to the path of the service. A malformed URL gives a failed
     * future.
     */
    static CompletableFuture<HttpResponse<String>> post(String path, JsonObject json) {
        String url = Environments.getProp().getProperty(PROP_SERVER_URL, DEFAULT_SERVER_URL);
        url = url == null ? null : url.trim();

        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url + path))
                    .header("Content-Type", "application/json; charset=utf-8")
                    .POST(HttpRequest.BodyPublishers.ofString(json.toString(), StandardCharsets.UTF_8)).build();
            return CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));

        } catch (IllegalArgumentException | NullPointerException e) {
            e.printStackTrace();
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Waits for the answer. Null when it was cancelled or the service cannot be reached; an answer
     * other than 200 without a message of its own gets one telling the status.
     */
    static Answer readAnswer(CompletableFuture<HttpResponse<String>> future) {
        HttpResponse<String> response = null;
        try {
            // Blocks the calling thread until the response arrives or the request is cancelled.
            response = future.get();

        } catch (CancellationException | InterruptedException | ExecutionException e) {
            // A cancel arrives bare or, from the client's future, wrapped in an ExecutionException.
            if (e instanceof CancellationException || e.getCause() instanceof CancellationException) {
                System.out.println("[Autopilot] request to the server is cancelled.");
            } else {
                e.printStackTrace();
            }
            return null;
        }

        Answer answer = null;
        try {
            // A body that is not JSON throws and is treated like a body with no fields.
            answer = new Gson().fromJson(response.body(), Answer.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            answer = null;
        }

        // A blank Answer keeps the status check working, so a 500 with an HTML body still yields
        // an error naming status 500 instead of a null source.
        answer = answer == null ? new Answer() : answer;
        // A 200 without an error field passes its source through, even when source is null.
        if (response.statusCode() != 200 && answer.error == null) {
            answer.error = "The Autopilot server answered with status " + response.statusCode() + ".";
        }

        return answer;
    }

    /**
     * The request in flight, null between conversions, and guarded by this.
     */
    private CompletableFuture<HttpResponse<String>> future;

    public NLFXAutopilotRealServer() {
        super();
        this.future = null;
    }

    @Override
    public NLFXAutopilotServerResult convertToSource(String command) {
        // Clears a stop left from the previous conversion so it cannot end this one.
        this.setStoppedByUser(false);

        JsonObject json = new JsonObject();
        json.addProperty("command", command);
        json.addProperty("user_id", NLFXAutopilot.getInstance().getUserID());
        json.addProperty("permit_user_data", NLFXAutopilot.getInstance().isPermittingUserData());

        CompletableFuture<HttpResponse<String>> future = post("/convert", json);
        synchronized (this) {
            this.future = future;
        }

        // A stop that came before the request was kept is not lost.
        if (this.isStoppedByUser()) {
            future.cancel(true);
        }

        Answer answer = readAnswer(future);

        synchronized (this) {
            // Cleared so that a stop between conversions has nothing to cancel.
            this.future = null;
        }

        // Checked before the answer, so a cancelled request, whose answer is null, reports the
        // stop rather than a connection error.
        if (this.isStoppedByUser()) {
            return NLFXAutopilotServerResult.ofError("Stopped by the user.");
        }

        if (answer == null) {
            return NLFXAutopilotServerResult.ofError("Cannot connect to the Autopilot server.");
        }

        if (answer.error != null) {
            return NLFXAutopilotServerResult.ofError(answer.error);
        }

        return NLFXAutopilotServerResult.ofSource(answer.source);
    }

    /**
     * The waiting conversion ends at once.
     */
    @Override
    public void stop() {
        // The flag is set before the future is read, so a conversion that stores its future after
        // this read still sees the flag and cancels itself.
        super.stop();

        CompletableFuture<HttpResponse<String>> future = null;
        synchronized (this) {
            future = this.future;
        }

        if (future != null) {
            future.cancel(true);
        }
    }
}
