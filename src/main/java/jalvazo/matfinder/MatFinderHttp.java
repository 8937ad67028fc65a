package jalvazo.matfinder;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import com.google.gson.Gson;

/**
 * Plain HTTP GET for the materials clients: text answers and JSON lists of IDs.
 */
public final class MatFinderHttp {

	private static final HttpClient CLIENT = HttpClient.newHttpClient();

	private MatFinderHttp() {
	}

	public static String encode(String text) {
		return text == null ? null : URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	/**
	 * The body of a GET, or null when the answer is not 200 or the service cannot be reached.
	 */
	public static String getText(String url) {
		if (url == null) {
			return null;
		}

		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).GET().build();
			HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
			return response.statusCode() == 200 ? response.body() : null;

		} catch (IOException | InterruptedException | IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The JSON array of IDs a search answers (numbers are read as text), or null without an answer.
	 */
	public static List<String> getIDs(String url) {
		String json = getText(url);
		String[] ids = json == null ? null : new Gson().fromJson(json, String[].class);
		return ids == null ? null : Arrays.asList(ids);
	}
}
