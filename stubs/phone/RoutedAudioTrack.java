// Stand-in for the phone's audio hardware under Robolectric: an AudioTrack is routed to the output it
// prefers (Robolectric refuses every preferred device and routes all tracks to one static device).
package phone;

import android.media.AudioDeviceInfo;
import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class RoutedAudioTrack extends ShadowAudioTrack {
  @RealObject private AudioTrack track;

  @Implementation protected boolean native_setOutputDevice(int deviceId) { return true; }
  /**
   * Gives the preferred device even when stopped; Android returns null then.
   */
  @Override @Implementation protected AudioDeviceInfo getRoutedDevice() { return track.getPreferredDevice(); }
}
