/*
 * Captures microphone audio and streams it to Google Cloud Speech-to-Text, keeping the latest
 * combined transcript and reporting progress through a VoiceInputStatusChanged callback. A call to
 * inputTextFromVoice marks the object running, then starts a worker thread that loads credentials
 * and opens the line. The worker sends a config request followed by audio chunks, and ends on
 * stop, timeout, long silence, end of stream or error. A nested observer receives recognition
 * responses on the client library's threads, writes the transcript back through setText and flags
 * errors. The flags and text are therefore shared state guarded by the object's monitor. An
 * optional second thread enforces a maximum run time by calling the private stop with timeouting
 * set.
 */
package jalvazo.com.voiceinput;

import jalvazo.com.env.Environments;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.api.gax.rpc.ClientStream;
import com.google.api.gax.rpc.ResponseObserver;
import com.google.api.gax.rpc.StreamController;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.speech.v1.RecognitionConfig;
import com.google.cloud.speech.v1.SpeechClient;
import com.google.cloud.speech.v1.SpeechRecognitionAlternative;
import com.google.cloud.speech.v1.SpeechSettings;
import com.google.cloud.speech.v1.StreamingRecognitionConfig;
import com.google.cloud.speech.v1.StreamingRecognitionResult;
import com.google.cloud.speech.v1.StreamingRecognizeRequest;
import com.google.cloud.speech.v1.StreamingRecognizeResponse;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.TargetDataLine;

public final class VoiceInput {

	/**
	 * Builds one transcript per response by joining, in order, the first alternative of every
	 * result with non-blank text; results "hello " and "world" give "hello world".
	 */
	private static class MicrophoneObserver implements ResponseObserver<StreamingRecognizeResponse> {

		private VoiceInput parent;

		private VoiceInputStatusChanged statusChanged;

		public MicrophoneObserver(VoiceInput parent, VoiceInputStatusChanged statusChanged) {
			super();

			if (parent == null) {
				throw (new IllegalArgumentException("parent is null."));
			}

			if (statusChanged == null) {
				throw (new IllegalArgumentException("statusChanged is null."));
			}

			this.parent = parent;
			this.statusChanged = statusChanged;
		}

		@Override
		public void onStart(StreamController controller) {
			// do nothing
		}

		@Override
		public void onResponse(StreamingRecognizeResponse response) {
			if (response == null) {
				return;
			}

			List<StreamingRecognitionResult> results = response.getResultsList();
			if (results == null || results.isEmpty()) {
				return;
			}

			String totalText = null;

			for (StreamingRecognitionResult result : results) {
				if (result == null) {
					continue;
				}

				List<SpeechRecognitionAlternative> alternatives = result.getAlternativesList();
				if (alternatives == null || alternatives.isEmpty()) {
					continue;
				}

				SpeechRecognitionAlternative alternative = alternatives.get(0);
				if (alternative == null) {
					continue;
				}

				String text = alternative.getTranscript();
				if (text == null || text.isBlank()) {
					continue;
				}

				if (totalText != null) {
					totalText += text;
				} else {
					totalText = text;
				}
			}

			// HEARING is sent only when the joined text differs from the stored text, so repeated
			// identical interim responses raise no extra callbacks.
			if (parent.setText(totalText)) {
				statusChanged.onStatusChanged(VoiceInputStatus.HEARING);
			}
		}

		@Override
		public void onComplete() {
			// do nothing
		}

		@Override
		public void onError(Throwable t) {
			// Errors that arrive after a stop has been requested are not reported. Otherwise the
			// flag makes the capture loop exit and keeps the worker thread from sending its own
			// ERROR or FINISHED afterwards.
			if (!parent.isStopping()) {
				parent.setErrorOccurred(true);
				t.printStackTrace();
				System.out.println("[VoiceInput] error has occurred.");
				statusChanged.onStatusChanged(VoiceInputStatus.ERROR);
			}
		}

	}

	/**
	 * 4096 bytes is 2048 16-bit samples, about 128 ms of audio at 16 kHz, for each read and each
	 * audio request.
	 */
	private static final int BYTES_PER_BUFFER = 4096;

	/**
	 * Milliseconds of silence allowed before any voice has been heard; the property is read once,
	 * when the class is loaded.
	 */
	private static final long SILENT_TIME_INITIAL =
			Environments.getProp().getLongProperty("voice_input_silent_time_ini", 5000L);

	/**
	 * Milliseconds of silence that end the run once voice has been heard.
	 */
	private static final long SILENT_TIME_RUNNING =
			Environments.getProp().getLongProperty("voice_input_silent_time_run", 2000L);

	/**
	 * RMS threshold as a fraction of full scale; 0.0050 matches a steady amplitude of about 164
	 * out of 32768.
	 */
	private static final double DEFAULT_SILENT_LEVEL = 0.0050;

	/**
	 * True from the start of inputTextFromVoice until its worker thread finishes, which refuses a
	 * second concurrent run.
	 */
	private boolean running;

	private boolean stopping;

	/**
	 * Marks that the stop came from the max-time thread, so the run ends with FINISHED instead of
	 * STOPPED.
	 */
	private boolean timeouting;

	private boolean errorOccurred;

	private String text;

	private String language;

	private double silentLevel;

	private ServiceAccountGetter serviceAccountGetter;

	/**
	 * Wraps a fixed key JSON in a getter whose stopGetting does nothing.
	 */
	public VoiceInput(String serviceAccount) {
		this(new ServiceAccountGetter() {
			@Override
			public String getServiceAccount() {
				return serviceAccount;
			}

			@Override
			public void stopGetting() {
				// do nothing
			}
		});
	}

	public VoiceInput(ServiceAccountGetter serviceAccountGetter) {
		super();

		if (serviceAccountGetter == null) {
			throw (new IllegalArgumentException("serviceAccountGetter is empty."));
		}

		this.running = false;
		this.stopping = false;
		this.timeouting = false;
		this.errorOccurred = false;
		this.text = null;
		this.language = null;
		this.silentLevel = DEFAULT_SILENT_LEVEL;
		this.serviceAccountGetter = serviceAccountGetter;
	}

	private synchronized boolean isStopping() {
		return this.stopping;
	}

	private synchronized boolean isStoppingNotTimeouting() {
		return (this.stopping && !this.timeouting);
	}

	public void stop() {
		this.stop(false);
	}

	/**
	 * Only a running object is marked stopping. stopGetting is called after leaving the
	 * synchronized block, so the object's lock is not held during the getter's call.
	 */
	private void stop(boolean timeouting) {
		ServiceAccountGetter serviceAccountGetter = null;
		synchronized (this) {
			if (running) {
				stopping = true;
				this.timeouting = timeouting;
				serviceAccountGetter = this.serviceAccountGetter;
			}
		}
		if (serviceAccountGetter != null) {
			serviceAccountGetter.stopGetting();
		}
	}

	private synchronized boolean isErrorOccurred() {
		return this.errorOccurred;
	}

	private synchronized void setErrorOccurred(boolean errorOccurred) {
		this.errorOccurred = errorOccurred;
	}

	public synchronized String getText() {
		return this.text;
	}

	/**
	 * Stores text and returns true only when it changed; null replacing null, or an equal string,
	 * returns false.
	 */
	private synchronized boolean setText(String text) {
		boolean textChanged = false;

		if (this.text == null) {
			if (this.text != text) {
				textChanged = true;
			}

		} else {
			if (!this.text.equals(text)) {
				textChanged = true;
			}
		}

		if (textChanged) {
			this.text = text;
		}

		return textChanged;
	}

	/**
	 * Returns the trimmed explicit language if one is set, otherwise ja-JP or en-US depending on
	 * the environment.
	 */
	public String getLanguage() {
		synchronized (this) {
			if (this.language != null && !this.language.isBlank()) {
				return this.language.trim();
			}
		}

		if (Environments.isJapanese()) {
			return "ja-JP";
		} else {
			return "en-US";
		}
	}

	public synchronized void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * A zero or negative level falls back to the default.
	 */
	public synchronized double getSilentLevel() {
		if (this.silentLevel > 0.0) {
			return this.silentLevel;
		} else {
			return DEFAULT_SILENT_LEVEL;
		}
	}

	public synchronized void setSilentLevel(double silentLevel) {
		this.silentLevel = silentLevel;
	}

	public void inputTextFromVoice(VoiceInputStatusChanged statusChanged) {
		this.inputTextFromVoice(0L, statusChanged);
	}

	/**
	 * maxTime is in milliseconds, and zero or less means no time limit. Without a callback nothing
	 * happens at all.
	 */
	public void inputTextFromVoice(long maxTime, VoiceInputStatusChanged statusChanged) {
		if (statusChanged == null) {
			return;
		}

		synchronized (this) {
			// A second call while running reports ERROR to its own callback and leaves the current
			// run untouched.
			if (running) {
				System.out.println("[VoiceInput] already running.");
				statusChanged.onStatusChanged(VoiceInputStatus.ERROR);
				return;
			}

			this.running = true;
			this.stopping = false;
			this.timeouting = false;
			this.errorOccurred = false;
			this.text = null;
		}

		// Set when this run ends, so that its timeout thread never stops a later run.
		AtomicBoolean ended = new AtomicBoolean(false);

		Thread mainThread = new Thread(() -> {
			boolean errorEnding = false;

			try {
				// A false result means no supported capture line, or a blank key while no stop was
				// requested.
				if (!this.inputTextFromVoice__(statusChanged)) {
					if (!this.isStopping()) {
						System.out.println(
								"[VoiceInput] does not support microphone, or no service account key.");
						statusChanged.onStatusChanged(VoiceInputStatus.ERROR);
						errorEnding = true;
					}
				}

			} catch (Throwable t) {
				// An exception raised during a stop counts as a normal ending. An error that the
				// observer already reported is not reported again.
				if (!this.isStopping()) {
					if (!this.isErrorOccurred()) {
						t.printStackTrace();
						System.out.println("[VoiceInput] error has occurred.");
						statusChanged.onStatusChanged(VoiceInputStatus.ERROR);
					}
					errorEnding = true;
				}
			}

			// A timeout sets timeouting, so it ends with FINISHED rather than STOPPED. An error
			// reported by the stream's observer has already been told.
			if (!errorEnding && !this.isErrorOccurred()) {
				if (this.isStoppingNotTimeouting()) {
					System.out.println("[VoiceInput] stop voice input.");
					statusChanged.onStatusChanged(VoiceInputStatus.STOPPED);

				} else {
					System.out.println("[VoiceInput] finish voice input.");
					statusChanged.onStatusChanged(VoiceInputStatus.FINISHED);
				}
			}

			// Clearing running and notifying wakes the max-time thread early; that thread then
			// sees ended and does nothing.
			synchronized (this) {
				this.running = false;
				ended.set(true);
				this.notifyAll();
			}
		});

		mainThread.start();

		if (maxTime > 0L) {
			Thread stoppingThread = new Thread(() -> {
				boolean running = false;
				synchronized (this) {
					try {
						// Waits up to maxTime, or less if the worker thread's notifyAll ends the
						// wait first.
						this.wait(maxTime);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// ended belongs to this run, so a later run that has set running again is not
					// stopped by this thread.
					if (this.running && !ended.get()) {
						running = true;
					}
				}
				if (running) {
					System.out.println("[VoiceInput] exit voice input by timeout.");
					this.stop(true);
				}
			});
			stoppingThread.start();
		}
	}

	/**
	 * Returns false only when no matching capture line exists or, while not stopping, the key is
	 * blank; every other exit returns true or throws. The stop checks between the slow setup steps
	 * let a stop end the run before further resources are opened.
	 */
	private boolean inputTextFromVoice__(VoiceInputStatusChanged statusChanged) throws Throwable {
		if (this.isStopping()) {
			return true;
		}

		InputStream jsonInputStream = null;
		TargetDataLine targetDataLine = null;
		AudioInputStream audioInputStream = null;
		SpeechClient speechClient = null;
		ClientStream<StreamingRecognizeRequest> clientStream = null;

		try {
			// 16 kHz, 16-bit, mono, signed little-endian, matching the LINEAR16 encoding and 16000
			// Hz rate sent in the recognition config.
			AudioFormat audioFormat = new AudioFormat(16000, 16, 1, true, false);
			DataLine.Info targetInfo = new DataLine.Info(TargetDataLine.class, audioFormat);

			if (!AudioSystem.isLineSupported(targetInfo)) {
				return false;
			}

			if (this.isStopping()) {
				return true;
			}

			String serviceAccount = this.serviceAccountGetter.getServiceAccount();

			if (serviceAccount == null || serviceAccount.isBlank()) {
				return this.isStopping();
			}

			jsonInputStream = new ByteArrayInputStream(serviceAccount.getBytes());
			GoogleCredentials credentials =
					ServiceAccountCredentials.fromStream(jsonInputStream).createScoped(
							"https://www.googleapis.com/auth/cloud-platform");

			SpeechSettings speechSettings = SpeechSettings.newBuilder()
					.setCredentialsProvider(FixedCredentialsProvider.create(credentials)).build();

			if (this.isStopping()) {
				return true;
			}

			targetDataLine = (TargetDataLine) AudioSystem.getLine(targetInfo);
			targetDataLine.open(audioFormat);
			targetDataLine.start();
			audioInputStream = new AudioInputStream(targetDataLine);

			if (this.isStopping()) {
				return true;
			}

			System.out.println("[VoiceInput] start voice input from microphone.");
			statusChanged.onStatusChanged(VoiceInputStatus.STARTED);

			MicrophoneObserver microphoneObserver = new MicrophoneObserver(this, statusChanged);

			speechClient = SpeechClient.create(speechSettings);
			clientStream = speechClient.streamingRecognizeCallable().splitCall(microphoneObserver);

			RecognitionConfig recognitionConfig = RecognitionConfig.newBuilder()
					.setEncoding(RecognitionConfig.AudioEncoding.LINEAR16).setLanguageCode(this.getLanguage())
					.setSampleRateHertz(16000).build();

			// Interim results make the observer receive partial transcripts, so the text and
			// HEARING updates change while the user is still speaking.
			StreamingRecognitionConfig streamingRecognitionConfig =
					StreamingRecognitionConfig.newBuilder().setConfig(recognitionConfig).setInterimResults(true)
							.setSingleUtterance(false).build();

			StreamingRecognizeRequest request = StreamingRecognizeRequest.newBuilder()
					.setStreamingConfig(streamingRecognitionConfig).build();

			// The first request carries only the configuration; every later request carries only
			// audio.
			clientStream.send(request);

			boolean anyVoice = false;
			// The level is read once, so a setSilentLevel call during a run takes effect only on
			// the next run.
			double silentLevel = this.getSilentLevel();
			long silentStart = System.currentTimeMillis();

			byte[] buffer = new byte[BYTES_PER_BUFFER];

			while (true) {
				if (this.isStopping() || this.isErrorOccurred()) {
					break;
				}

				int numBuffer = audioInputStream.read(buffer, 0, buffer.length);

				if (numBuffer < 0) {
					break;
				}

				double rms = this.calculateRMSLevel(buffer, numBuffer);

				// The silence timer restarts on every chunk at or above the level. With the
				// defaults the run ends after 5 s of silence at the start, or after 2 s of silence
				// once speech was heard. For example, speech until t=3000 ms followed by quiet
				// ends at the first chunk read after t=5000 ms.
				if (rms < silentLevel) {
					long silentTime = (anyVoice ? SILENT_TIME_RUNNING : SILENT_TIME_INITIAL);
					if ((System.currentTimeMillis() - silentStart) > silentTime) {
						System.out.println("[VoiceInput] exit voice input by long silent.");
						break;
					}
				} else {
					anyVoice = true;
					silentStart = System.currentTimeMillis();
				}

				// A chunk read while the stream is not ready is dropped rather than queued.
				if (clientStream.isSendReady()) {
					request = StreamingRecognizeRequest.newBuilder()
							.setAudioContent(ByteString.copyFrom(buffer, 0, numBuffer)).build();
					clientStream.send(request);
				}
			}

			return true;

		} catch (Throwable t) {
			throw t;

		} finally {
			// Resources close in roughly reverse order of opening, each in its own try, so one
			// failing close does not skip the rest.
			if (clientStream != null) {
				try {
					clientStream.closeSend();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (speechClient != null) {
				try {
					speechClient.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (audioInputStream != null) {
				try {
					audioInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (targetDataLine != null) {
				try {
					targetDataLine.stop();
				} catch (Throwable t) {
					t.printStackTrace();
				}
				try {
					targetDataLine.close();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			if (jsonInputStream != null) {
				try {
					jsonInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Drops a trailing odd byte, sums the squared samples, and divides the root mean square by
	 * 32768. For example, samples alternating +16384 and -16384 give 0.5.
	 */
	private double calculateRMSLevel(byte[] audioData, int bytesRead) {
		if (bytesRead % 2 != 0) {
			bytesRead--;
		}

		long lSum = 0;

		// 16-bit signed little-endian samples
		for (int i = 0; i < bytesRead; i += 2) {
			// The high byte keeps its sign through the shift and the low byte is masked to 0..255;
			// bytes 0x00, 0x80 give -32768.
			int sample = ((audioData[i + 1] << 8) | (audioData[i] & 0xff));
			lSum += sample * sample;
		}

		double rms = Math.sqrt(lSum / (bytesRead / 2.0));

		return rms / 32768.0;
	}

}
