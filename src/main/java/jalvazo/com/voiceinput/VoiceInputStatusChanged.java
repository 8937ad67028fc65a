/*
 * Receives each status change of a voice input run, usually on a background thread.
 */
package jalvazo.com.voiceinput;

@FunctionalInterface
public interface VoiceInputStatusChanged {

	void onStatusChanged(VoiceInputStatus status);

}
