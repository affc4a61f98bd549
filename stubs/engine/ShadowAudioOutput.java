// Stand-in for the device's audio output, which the host has none of: the sample rate and buffer size that
// AudioManager reports, as a phone's primary output does.
package engine;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class ShadowAudioOutput extends ShadowAudioManager
{
	@Implementation
	protected String getProperty(String key)
	{
		if (AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key))
			return "48000";
		if (AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER.equals(key))
			return "192";
		return null;
	}
}
