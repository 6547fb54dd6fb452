// Stand-in for the phone under Robolectric: one speaker output (a sink with a name and an id), music
// volume above zero, WAV files that play for the time their header gives, and a speech engine that is
// ready and finishes its synthesis. Run by name (README), it is the app's start here: the launcher
// Activity with loopback on and discovery off, served until -Dseconds have passed.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.TextView;

import com.velronix.endpoint.MainActivity;
import com.velronix.endpoint.R;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Phone {
  /** Adds the speaker, sets the volume and lets WAV files play; before the app starts. */
  public static AudioDeviceInfo install() {
    AudioManager manager = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
    AudioDeviceInfo speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build();
    Object port = ReflectionHelpers.getField(speaker, "mPort");
    ReflectionHelpers.setField(port, "mName", "Phone speaker");
    ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SINK);
    ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", 2);
    shadowOf(manager).addOutputDevice(speaker, true);
    manager.setStreamVolume(AudioManager.STREAM_MUSIC, 8, 0);
    ShadowMediaPlayer.setMediaInfoProvider(source -> {
      try (RandomAccessFile file = new RandomAccessFile((String) ReflectionHelpers.getField(source, "dataSource"), "r")) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        file.readFully(header.array());
        if (header.getInt(0) != 0x46464952) return null; // not "RIFF": no file this phone plays
        // Duration comes from the header alone, data size over byte rate: 88200 / 44100 gives 2000
        // ms.
        return new ShadowMediaPlayer.MediaInfo((int) (header.getInt(40) * 1000L / header.getInt(28)), 0);
      } catch (Exception unreadable) { return null; }
    });
    return speaker;
  }

  /** The launcher Activity as a person opens it, with the settings for a run on this machine. */
  public static ActivityController<MainActivity> start() {
    ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
        new Intent().putExtra("loopbackAllowed", true).putExtra("discoverable", false)).setup();
    shadowOf(Looper.getMainLooper()).idle();
    ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Init always succeeds here; on a phone the engine calls onInit itself, possibly with ERROR.
    speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    speech.simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
    return app;
  }

  @Test public void serve() throws Exception {
    install();
    ActivityController<MainActivity> app = start();
    System.out.println(((TextView) app.get().findViewById(R.id.status)).getText());
    for (long end = System.currentTimeMillis() + Long.getLong("seconds", 0) * 1000; System.currentTimeMillis() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(50);
    }
    app.destroy();
  }
}
