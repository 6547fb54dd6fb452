// Stand-in for the phone's audio hardware under Robolectric: a MediaPlayer is routed to the output it
// prefers (Robolectric reports no routed device at all).
package phone;

import android.media.AudioDeviceInfo;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;

@Implements(MediaPlayer.class)
public class RoutedMediaPlayer extends ShadowMediaPlayer {
  @RealObject private MediaPlayer routed;

  /**
   * Gives the preferred device even when idle; Android may return null then.
   */
  @Implementation protected AudioDeviceInfo getRoutedDevice() { return routed.getPreferredDevice(); }
}
