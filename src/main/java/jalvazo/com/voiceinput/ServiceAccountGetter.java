/*
 * Supplies the service account key as JSON text; VoiceInput calls stopGetting when a running input
 * is stopped.
 */
package jalvazo.com.voiceinput;

public interface ServiceAccountGetter {

	public String getServiceAccount();

	public void stopGetting();

}
