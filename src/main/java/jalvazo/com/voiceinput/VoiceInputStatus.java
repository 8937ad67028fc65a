/*
 * States a voice input run reports: start, new transcript, and the three ways it ends.
 */
package jalvazo.com.voiceinput;

public enum VoiceInputStatus {

	STARTED,

	HEARING,

	FINISHED,

	STOPPED,

	ERROR;

}
