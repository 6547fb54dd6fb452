/*
 * Plays audio commands on Android through AudioTrack and MediaPlayer objects pinned to one output
 * device, and reports each command's progress through a Result callback. command() copies each
 * message and posts it to the main looper, where handle() chooses by priority between one
 * foreground item (test tone, cached file, speech or PCM stream) and one background music PCM
 * stream. stream-chunk data skips the looper and is queued straight into the matching Pcm. A start
 * is reported only after the routed device matches the selected one and media volume is above
 * zero. A route mismatch, mute, focus loss or removal of the selected device ends playback. The
 * foreground and music fields are guarded by the instance lock because the decoder and pump
 * threads also reach them.
 */
package com.velronix.endpoint;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Owns Android playback and the physical route selected for every
 * AudioTrack/MediaPlayer. Platform muting is reported in the status and
 * treated as a render failure.
 */
public final class AndroidAudio implements Receiver.Player, AutoCloseable {
		/**
		 * Receives per-command progress codes: render-started, render-completed,
		 * render-interrupted, or render-failed with the error message.
		 */
		public interface Result {
			void report(String commandId, String code, String message);
		}

		private final Context context;
		/**
		 * State changes, device callbacks, focus changes and MediaPlayer listeners are all run
		 * through this main-looper handler.
		 */
		private final Handler main = new Handler(Looper.getMainLooper());
		private final AudioManager manager;
		private MediaPlayer media;
		private TextToSpeech speech;
		private Pcm foreground;
		private Pcm music;
		/**
		 * A decoder thread keeps working only while this field still points to it, so setting it
		 * to null or to a newer thread cancels the old one.
		 */
		private volatile Thread fileDecoder;
		private volatile boolean speechReady;
		private volatile boolean playing;
		private volatile boolean musicPlaying;
		/**
		 * Key of the chosen device in the form built by key(); it stays empty until a configure
		 * command sets it.
		 */
		private volatile String output = "";
		/**
		 * Last error message, published as "error" by status().
		 */
		private volatile String fault = "";
		/**
		 * Platform id of the device last confirmed as the actual route; stopAll resets it to -1.
		 */
		private volatile int routedId = -1;
		/**
		 * Set once the MediaPlayer's routed device has matched the selection; it also switches
		 * route polling from 60 ms to 500 ms.
		 */
		private boolean mediaRouteConfirmed;
		/**
		 * Id of the current foreground command; an empty string means no foreground item is
		 * active.
		 */
		private String activeId = "";
		private int priority;
		/**
		 * Taken from the current foreground command and read by stopForeground to decide whether
		 * ducked music comes back.
		 */
		private boolean resumeMusic = true;
		private File speechFile;
		/**
		 * The default does nothing, so progress reported before setResult is dropped.
		 */
		private Result result = (id, code, message) -> {};

		public AndroidAudio(Context supplied) {
			context = supplied.getApplicationContext();
			manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			// speechReady becomes true only when the engine reports SUCCESS; until then speak
			// commands fail.
			main.post(() -> {
				speech = new TextToSpeech(context, status -> speechReady = status ==
						TextToSpeech.SUCCESS);
				speech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
					public void onStart(String id) {}
					public void onDone(String id) {
						// The engine calls back on its own thread, so playback is posted. The file
						// plays only if that utterance is still the active command, so a stopped
						// or replaced utterance is ignored.
						main.post(() -> {
							if (id.equals(activeId) && speechFile != null) {
								try {
									playFile(speechFile, false, id);
								} catch (Exception e) {
									fail(id, e);
								}
							}
						});
					}

					public void onError(String id) {
						main.post(() -> fail(id, new IOException("Android speech synthesis failed")));
					}
				});
			});
			manager.registerAudioDeviceCallback(deviceCallback, main);
		}

		public void setResult(Result result) {
			this.result = result;
		}

		/**
		 * Before API 28 the address part is empty. Two devices with the same type and product name
		 * then share a key, and selected() treats that key as matching nothing.
		 */
		public static String key(AudioDeviceInfo device) {
			String address = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? device.getAddress() : "";
			return device.getType() + ":" + device.getProductName() + ":" + address;
		}

		public AudioDeviceInfo[] devices() {
			return manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		}

		/**
		 * Returns the single output whose key equals output. No match, or more than one match,
		 * gives null, so playback is refused rather than sent to a guessed device.
		 */
		private AudioDeviceInfo selected() {
			AudioDeviceInfo found = null;
			for (AudioDeviceInfo d : devices())
				if (key(d).equals(output)) {
					if (found != null)
						return null;
					found = d;
				}
			return found;
		}

		@Override
		public JSONObject status() throws Exception {
			AudioDeviceInfo d = selected();
			boolean deviceMute = manager.isStreamMute(AudioManager.STREAM_MUSIC)
					|| manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
			JSONArray list = new JSONArray();
			for (AudioDeviceInfo candidate : devices())
				list.put(new JSONObject().put("id", key(candidate)).put("name", candidate
						.getProductName() + " (type " + candidate.getType() + ")")
						.put("available", true));
			// deviceAvailable needs both a unique match and an unmuted media stream with volume
			// above zero. Every listed device is reported with available set to true.
			return new JSONObject().put("devices", list).put("outputId", output)
					.put("deviceAvailable", d != null && !deviceMute).put("muted", deviceMute)
					.put("playing", playing).put("musicPlaying", musicPlaying)
					.put("routedDeviceId", routedId).put("error", fault)
					// Audibility is never claimed from local endpoint state.
					.put("physicalAudibilityVerified", false);
		}

		/**
		 * The JSON round trip copies the command, so the posted work does not see later changes
		 * made by the caller. stream-chunk runs on the caller's thread and picks its target under
		 * the lock, trying music before foreground. A chunk whose id matches neither is dropped
		 * without a report.
		 */
		@Override
		public void command(JSONObject command) {
			final JSONObject value;
			try {
				value = new JSONObject(command.toString());
			} catch (Exception impossible) {
				throw new IllegalArgumentException(impossible);
			}
			if ("stream-chunk".equals(value.optString("operation"))) {
				Pcm target;
				synchronized (AndroidAudio.this) {
					target = music != null && music.id.equals(value.optString("id"))
							? music : (foreground != null && foreground.id.equals(value.optString(
							"id")) ? foreground : null);
				}
				if (target != null)
					target.offer(value.optString("pcmBase64"));
				return;
			}
			// State transitions are marshalled onto the main thread.
			main.post(() -> {
				try {
					handle(value);
				} catch (Exception error) {
					fail(value.optString("id"), error);
				}
			});
		}

		/**
		 * Checks run in this order: a unique selected output, then an unmuted stream with volume
		 * above zero, then a focus grant. Any failure throws, and command() turns that into
		 * render-failed for the command.
		 */
		private void focus() throws Exception {
			if (selected() == null)
				throw new IOException("Select an available audio output on the Android endpoint");
			if (manager.isStreamMute(AudioManager.STREAM_MUSIC) || manager
					.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
				throw new IOException("Android media output is muted");
			if (manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
				throw new IOException("Android did not grant audio focus");
		}

		private void handle(JSONObject value) throws Exception {
			String operation = value.optString("operation");
			String id = value.optString("id");
			// An absent priority counts as 60, which puts it in the foreground class. Priorities
			// of 20 or below are the music class for stop and stream-start.
			int requested = value.optInt("priority", 60);
			if ("configure".equals(operation)) {
				// Reports any playing items as interrupted before switching to the new output, and
				// clears the old fault.
				stopAll(true);
				output = value.optString("outputId");
				fault = "";
				return;
			}
			if ("stop".equals(operation)) {
				String target = value.optString("targetId");
				// With no target, a priority above 20 (including the default 60) stops everything,
				// and 20 or below stops only music. The stop command itself always gets
				// render-completed, even when nothing was playing.
				if (target.isEmpty()) {
					if (requested > 20)
						stopAll(true);
					else
						stopMusic(true);
				} else {
					if (target.equals(activeId))
						stopForeground(true);
					if (music != null && target.equals(music.id))
						stopMusic(true);
				}
				result.report(id, "render-completed", "");
				return;
			}
			// A low-priority stream-start is music. It replaces any current music, defaults to 48
			// kHz stereo and starts silent while a foreground item is active. It never sets
			// activeId, so it does not block foreground commands.
			if ("stream-start".equals(operation) && requested <= 20) {
				focus();
				stopMusic(true);
				Pcm started = new Pcm(id, value.optInt("sampleRate", 48000), value.optInt(
						"channels", 2), (float) value.optDouble("volume", 0.8d), true);
				synchronized (AndroidAudio.this) {
					music = started;
				}
				musicPlaying = true;
				started.track.setVolume(activeId.isEmpty() ? started.gain : 0f);
				return;
			}
			// Equal priority replaces the current item. For example, with 60 active, a new 40 is
			// rejected and a new 60 takes over.
			if (!activeId.isEmpty() && priority > requested)
				throw new IOException("Higher priority audio is active");
			focus();
			// This must run before the new id and resumeMusic are stored. It reports the old id as
			// interrupted and resets resumeMusic for the old command.
			stopForeground(true);
			activeId = id;
			priority = requested;
			resumeMusic = value.optBoolean("resumeMusicAfter", true);
			// Music is ducked to zero while any foreground item plays; stopForeground restores or
			// ends it.
			if (music != null)
				music.track.setVolume(0f);
			switch (operation) {
			case "speaker-test": {
				// The tone is rewritten to the same cache file on every test.
				File tone = new File(context.getCacheDir(), "speaker-test.wav");
				writeTone(tone);
				playFile(tone, false, id);
				break;
			}
			case "play-cached":
				playFile(new File(value.getString("file")),
						value.optBoolean("loop"), id);
				break;
			case "stream-start":
				// Foreground streams default to 16 kHz mono at full gain. Data then arrives
				// through stream-chunk.
				synchronized (AndroidAudio.this) {
					foreground = new Pcm(id, value.optInt("sampleRate", 16000),
							value.optInt("channels", 1), 1f, false);
				}
				playing = true;
				break;
			case "speak":
				if (!speechReady)
					throw new IOException("Android speech voice is not ready");
				String text = value.getString("text");
				// Limits the text to 2000 characters.
				if (text.length() > 2000)
					throw new IOException("Announcement is too long");
				// Every utterance uses the same file name, so a new one overwrites the last.
				// Playback starts from the onDone callback, not here.
				speechFile = new File(context.getCacheDir(), "speech.wav");
				if (speech.synthesizeToFile(text, new Bundle(), speechFile, id) != TextToSpeech.SUCCESS)
					throw new IOException("Speech synthesis was rejected");
				break;
			default:
				throw new IOException("Unsupported audio command");
			}
		}

		/**
		 * On API 28+ the preferred device must be accepted before a data source is set. The
		 * prepared listener starts playback and begins route polling. Every listener first checks
		 * media == player, so callbacks from a released or replaced player do nothing.
		 */
		private void playFile(File file, boolean loop, String id) throws Exception {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
				// MediaPlayer has no setPreferredDevice/getRoutedDevice before
				// API 28, so the file is decoded into a routed AudioTrack instead.
				playDecodedFile(file, loop, id);
				return;
			}
			media = new MediaPlayer();
			media.setAudioAttributes(new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
			AudioDeviceInfo target = selected();
			if (target == null || !media.setPreferredDevice(target)) {
				media.release();
				media = null;
				throw new IOException("Selected Android route could not be applied");
			}
			mediaRouteConfirmed = false;
			media.setDataSource(file.getAbsolutePath());
			media.setLooping(loop);
			media.setOnErrorListener((player, what, extra) -> {
				fail(id, new IOException("Android decoder error " + what + "/" + extra));
				return true;
			});
			media.setOnCompletionListener(player -> {
				if (media == player) {
					// A short file can end before any route poll succeeds. That counts as a
					// failure, because the device was never confirmed.
					if (!mediaRouteConfirmed) {
						fail(id, new IOException("File finished before the hardware route"
								+ " could be verified"));
						return;
					}
					result.report(id, "render-completed", "");
					stopForeground(false);
				}
			});
			media.setOnPreparedListener(player -> {
				if (media != player)
					return;
				player.start();
				playing = true;
				verifyMediaRoute(player, id, 0);
			});
			// Returns at once. Start, errors and completion arrive later through the listeners on
			// the main looper.
			media.prepareAsync();
		}

		/**
		 * Decodes a file into a routed AudioTrack for API levels below 28.
		 * Completion is reported only after the playback head has passed every
		 * submitted frame.
		 */
		private void playDecodedFile(File file, boolean loop, String id) {
			// The field is assigned before start(), so the thread's own identity check passes from
			// its first pass.
			fileDecoder = new Thread(() -> {
				try {
					// Each pass plays the file once with a fresh extractor, codec and Pcm; looping
					// repeats the whole pass.
					while (fileDecoder == Thread.currentThread()) {
						MediaExtractor extractor = new MediaExtractor();
						MediaCodec codec = null;
						Pcm decoded = null;
						try {
							extractor.setDataSource(file.getAbsolutePath());
							int track = -1;
							// Uses the first track whose MIME type starts with "audio/".
							for (int i = 0; i < extractor.getTrackCount(); i++)
								if (extractor.getTrackFormat(i).getString(
										MediaFormat.KEY_MIME).startsWith("audio/")) {
									track = i;
									break;
								}
							if (track < 0)
								throw new IOException("No audio track in this file");
							extractor.selectTrack(track);
							MediaFormat format = extractor.getTrackFormat(track);
							codec = MediaCodec.createDecoderByType(format.getString(
									MediaFormat.KEY_MIME));
							codec.configure(format, null, null, 0);
							codec.start();
							boolean inputDone = false, outputDone = false;
							MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
							while (!outputDone && fileDecoder == Thread.currentThread()
									&& !Thread.currentThread().isInterrupted()) {
								if (!inputDone) {
									// The 10 ms timeouts (10000 µs) keep the loop rechecking
									// cancellation and interruption.
									int input = codec.dequeueInputBuffer(10000);
									if (input >= 0) {
										ByteBuffer data = codec.getInputBuffer(input);
										int count = extractor.readSampleData(data, 0);
										// A negative count means no more samples, so an empty
										// buffer carrying the end-of-stream flag is queued.
										if (count < 0) {
											codec.queueInputBuffer(input, 0, 0, 0,
													MediaCodec.BUFFER_FLAG_END_OF_STREAM);
											inputDone = true;
										} else {
											codec.queueInputBuffer(input, 0, count,
													extractor.getSampleTime(), 0);
											extractor.advance();
										}
									}
								}
								int output = codec.dequeueOutputBuffer(info, 10000);
								// The Pcm is built only once the decoder reports its output rate
								// and channel count. Any output buffer with data that arrives
								// before this is an error.
								if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
									MediaFormat out = codec.getOutputFormat();
									int rate = out.getInteger(
											MediaFormat.KEY_SAMPLE_RATE);
									int channels = out.getInteger(
											MediaFormat.KEY_CHANNEL_COUNT);
									if (channels < 1 || channels > 2)
										throw new IOException("Only mono/stereo cached audio"
												+ " is supported");
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
											&& out.containsKey(MediaFormat.KEY_PCM_ENCODING)
											&& out.getInteger(MediaFormat
											.KEY_PCM_ENCODING) != AudioFormat.ENCODING_PCM_16BIT)
										throw new IOException("Decoder did not provide 16-bit PCM");
									decoded = new Pcm(id, rate, channels, 1f, false);
									// stopForeground clears fileDecoder before it takes this lock
									// to close foreground. Because of that order, this Pcm is
									// either closed here or published where stopForeground will
									// close it.
									synchronized (AndroidAudio.this) {
										if (fileDecoder != Thread.currentThread()) {
											decoded.close();
											return;
										}
										foreground = decoded;
										playing = true;
									}
								} else if (output >= 0) {
									// Zero-size buffers, such as one that only carries end of
									// stream, are skipped but still released.
									if (info.size > 0) {
										if (decoded == null)
											throw new IOException("Decoder format was not available");
										ByteBuffer data = codec.getOutputBuffer(output);
										data.position(info.offset);
										data.limit(info.offset + info.size);
										byte[] pcm = new byte[info.size];
										data.get(pcm);
										// offerFile blocks while the queue is full, which holds
										// decoding to the playback rate.
										decoded.offerFile(pcm);
									}
									outputDone = (info.flags & MediaCodec
											.BUFFER_FLAG_END_OF_STREAM) != 0;
									codec.releaseOutputBuffer(output, false);
								}
							}
							if (fileDecoder == Thread.currentThread()) {
								if (decoded == null || decoded.framesSubmitted == 0)
									throw new IOException("Decoder produced no audio");
								// Waits up to 10 s for the playback head to pass every submitted
								// frame. The head position is read as unsigned 32-bit, so a raw -1
								// counts as 4294967295 instead of a negative.
								long deadline = System.currentTimeMillis() + 10_000;
								while (!decoded.stopped && (decoded.track
										.getPlaybackHeadPosition() & 0xffff_ffffL)
										< decoded.framesSubmitted) {
									if (System.currentTimeMillis() > deadline)
										throw new IOException("Audio render did not finish");
									Thread.sleep(20);
								}
							}
						} finally {
							// Per-pass cleanup. foreground is cleared only if it still holds this
							// pass's Pcm.
							extractor.release();
							if (codec != null) {
								try {
									codec.stop();
								} catch (Exception ignored) {}
								codec.release();
							}
							if (decoded != null) {
								synchronized (AndroidAudio.this) {
									if (foreground == decoded)
										foreground = null;
								}
								decoded.close();
							}
						}
						if (!loop || fileDecoder != Thread.currentThread())
							break;
					}
					// Completion is posted only if this thread is still current, and it is
					// reported only if the id is still the active command.
					if (fileDecoder == Thread.currentThread())
						main.post(() -> {
							if (id.equals(activeId)) {
								result.report(id, "render-completed", "");
								stopForeground(false);
							}
						});
				} catch (Exception failed) {
					// A cancelled thread stays silent. This covers the interrupt sent by
					// stopForeground.
					if (fileDecoder == Thread.currentThread())
						main.post(() -> fail(id, failed));
				}
			}, "VelroNix-file-decoder");
			fileDecoder.start();
		}

		/**
		 * Before confirmation the check runs every 60 ms, and attempts 0 to 4 allow five checks,
		 * about 300 ms. After confirmation it runs every 500 ms, and any mismatch fails at once.
		 * Polling ends when the player is replaced or released.
		 */
		private void verifyMediaRoute(MediaPlayer player, String id, int attempts) {
			main.postDelayed(() -> {
				if (media != player || Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
					return;
				AudioDeviceInfo actual = player.getRoutedDevice();
				AudioDeviceInfo wanted = selected();
				// Mute is checked before the route, so a muted stream fails even when the route
				// matches.
				if (manager.isStreamMute(AudioManager.STREAM_MUSIC) || manager
						.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
					fail(id, new IOException("Android media output became muted"));
					return;
				}
				if (actual == null || wanted == null || actual.getId() != wanted.getId()) {
					if (mediaRouteConfirmed || attempts >= 4) {
						fail(id, new IOException("Android did not confirm the selected "
								+ "hardware route"));
					} else {
						verifyMediaRoute(player, id, attempts + 1);
					}
					return;
				}
				// render-started is sent once, and only after the first matching check.
				routedId = actual.getId();
				if (!mediaRouteConfirmed) {
					mediaRouteConfirmed = true;
					result.report(id, "render-started", "");
				}
				verifyMediaRoute(player, id, 0);
			}, mediaRouteConfirmed ? 500 : 60);
		}

		/**
		 * String.valueOf turns a null message into "null". Items that match the id are stopped
		 * without an interrupted report, since render-failed has already been sent.
		 */
		private void fail(String id, Exception error) {
			fault = String.valueOf(error.getMessage());
			result.report(id, "render-failed", fault);
			if (id.equals(activeId))
				stopForeground(false);
			if (music != null && id.equals(music.id))
				stopMusic(false);
		}

		/**
		 * Cancels every kind of foreground item. Clearing fileDecoder before the lock lets the
		 * decoder thread see it is no longer current.
		 */
		private void stopForeground(boolean reportInterruption) {
			String old = activeId;
			activeId = "";
			priority = 0;
			playing = false;
			Thread decoder = fileDecoder;
			fileDecoder = null;
			if (decoder != null)
				decoder.interrupt();
			if (media != null) {
				media.release();
				media = null;
			}
			synchronized (AndroidAudio.this) {
				if (foreground != null) {
					foreground.close();
					foreground = null;
				}
			}
			if (speech != null)
				speech.stop();
			speechFile = null;
			// An interruption is reported only when a foreground command was actually active.
			if (reportInterruption && !old.isEmpty())
				result.report(old, "render-interrupted", "");
			// Ducked music gets its own gain back, or is stopped if the ending command had
			// resumeMusicAfter set to false.
			if (music != null) {
				if (resumeMusic)
					music.track.setVolume(music.gain);
				else
					stopMusic(true);
			}
			// resumeMusicAfter belongs to the foreground command that just ended.
			resumeMusic = true;
		}

		/**
		 * The swap happens under the lock, so stream-chunk stops finding this Pcm before it is
		 * closed.
		 */
		private void stopMusic(boolean reportInterruption) {
			Pcm old;
			synchronized (AndroidAudio.this) {
				old = music;
				music = null;
			}
			musicPlaying = false;
			if (old != null) {
				old.close();
				if (reportInterruption)
					result.report(old.id, "render-interrupted", "");
			}
		}

		private void stopAll(boolean reportInterruption) {
			stopForeground(reportInterruption);
			stopMusic(reportInterruption);
			routedId = -1;
		}

		/**
		 * Writes a 44-byte WAV header followed by 0.75 s of a 750 Hz sine, 16 kHz mono 16-bit.
		 * That is 12000 frames, 24000 data bytes, a RIFF size of 24036 and peak amplitude 2600.
		 */
		private static void writeTone(File file) throws Exception {
			int rate = 16_000, frames = rate * 3 / 4;
			ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2)
					.order(ByteOrder.LITTLE_ENDIAN);
			wav.put(Wire.bytes("RIFF")).putInt(36 + frames * 2).put(Wire.bytes("WAVEfmt "))
					.putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate)
					.putInt(rate * 2).putShort((short) 2).putShort((short) 16)
					.put(Wire.bytes("data")).putInt(frames * 2);
			for (int i = 0; i < frames; i++)
				wav.putShort((short) (Math.sin(i * 2 * Math.PI * 750d / rate) * 2600));
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(wav.array());
			}
		}

		/**
		 * Only permanent and transient focus loss stop playback; a loss that allows ducking is
		 * ignored.
		 */
		private final AudioManager.OnAudioFocusChangeListener focusListener =
				change -> { if (change == AudioManager.AUDIOFOCUS_LOSS || change ==
				AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) main.post(() -> {
				fault = "Audio focus was taken by another application";
				stopAll(true);
			}); };

		private final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
			@Override
			public void onAudioDevicesRemoved(AudioDeviceInfo[] removed) {
				// Stops only when the selection no longer resolves to one device and something is
				// playing.
				if (selected() == null && (playing || musicPlaying)) {
					fault = "Selected audio output was disconnected";
					stopAll(true);
				}
			}
		};

		@Override
		public void close() {
			// Posted, so it runs after commands already queued on the main looper.
			main.post(() -> {
				stopAll(true);
				manager.unregisterAudioDeviceCallback(deviceCallback);
				manager.abandonAudioFocus(focusListener);
				if (speech != null)
					speech.shutdown();
			});
		}

		/**
		 * One streaming AudioTrack fed by a pump thread from a queue of at most 15 chunks.
		 * Foreground streams, decoded files and music each use their own instance.
		 */
		private final class Pcm implements AutoCloseable {
			final String id;
			final float gain;
			final boolean isMusic;
			final int frameBytes;
			final AudioTrack track;
			final ArrayBlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(15);
			final Thread pump;
			/**
			 * Counted only by offerFile, for the decoder's completion wait.
			 */
			volatile long framesSubmitted;
			volatile boolean stopped;

			Pcm(String id, int rate, int channels, float requestedGain, boolean isMusic)
					throws Exception {
				this.id = id;
				// Gain is clamped to 0–1; for example, 1.5 becomes 1 and -0.2 becomes 0.
				gain = Math.max(0f, Math.min(1f, requestedGain));
				this.isMusic = isMusic;
				frameBytes = channels * 2;
				int mask = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO :
						AudioFormat.CHANNEL_OUT_STEREO;
				int minimum = AudioTrack.getMinBufferSize(rate, mask,
						AudioFormat.ENCODING_PCM_16BIT);
				if (minimum <= 0)
					throw new IOException("Unsupported Android PCM format");
				// Buffer is at least 100 ms of audio. At 48 kHz stereo that is 4 × 48000 / 10 =
				// 19200 bytes, or the platform minimum if that is larger.
				track = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes
						.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
						.setAudioFormat(new AudioFormat.Builder().setSampleRate(rate)
						.setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(mask)
						.build()).setTransferMode(AudioTrack.MODE_STREAM)
						.setBufferSizeInBytes(Math.max(minimum, frameBytes * rate / 10))
						.build();
				AudioDeviceInfo target = selected();
				// The route must be accepted before play() is called. On refusal the track is
				// released and construction fails.
				if (target == null || !track.setPreferredDevice(target)) {
					track.release();
					throw new IOException("Android cannot select this PCM output");
				}
				track.setVolume(gain);
				track.play();
				pump = new Thread(this::run, "VelroNix-PCM");
				pump.start();
			}

			/**
			 * Each chunk must hold whole frames and be at most 96000 bytes. For example, 1002
			 * bytes fails for stereo's 4-byte frames. When the queue is full, it is emptied and
			 * only the newest chunk kept. A bad chunk fails the command.
			 */
			void offer(String base64) {
				try {
					byte[] frame = Base64.decode(base64, Base64.DEFAULT);
					if (frame.length % frameBytes != 0 || frame.length > 96_000)
						throw new IOException("Invalid PCM frame");
					if (!queue.offer(frame)) {
						queue.clear();
						queue.offer(frame);
					}
				} catch (Exception error) {
					main.post(() -> fail(id, error));
				}
			}

			/**
			 * Splits data into 4096-byte pieces, which keep 2- and 4-byte frames whole. put()
			 * blocks while the queue is full. Splitting stops early once the Pcm is closed.
			 */
			void offerFile(byte[] pcm) throws Exception {
				if (pcm.length % frameBytes != 0)
					throw new IOException("Unaligned decoder output");
				for (int offset = 0; offset < pcm.length && !stopped; offset += 4096) {
					byte[] frame = Arrays.copyOfRange(pcm, offset, Math.min(offset +
							4096, pcm.length));
					queue.put(frame);
					framesSubmitted += frame.length / frameBytes;
				}
			}

			/**
			 * Once the playback head has moved, each pass checks that the routed device matches
			 * and the stream is not muted. Confirmation must come within 1.5 s of the first write.
			 * The 100 ms poll keeps these checks running when no data arrives.
			 */
			void run() {
				try {
					boolean confirmed = false;
					long firstWrite = 0;
					while (!stopped) {
						byte[] frame = queue.poll(100, TimeUnit.MILLISECONDS);
						if (frame != null) {
							for (int offset = 0; offset < frame.length && !stopped;) {
								int written = track.write(frame, offset,
										frame.length - offset, AudioTrack.WRITE_BLOCKING);
								if (written <= 0)
									throw new IOException("Android PCM write failed: " +
											written);
								offset += written;
							}
							if (firstWrite == 0)
								firstWrite = System.currentTimeMillis();
						}
						if (stopped)
							return;
						if (firstWrite > 0 && track.getPlaybackHeadPosition() != 0) {
							AudioDeviceInfo actual = track.getRoutedDevice();
							AudioDeviceInfo wanted = selected();
							if (actual == null || wanted == null || actual.getId() !=
									wanted.getId())
								throw new IOException("PCM is not routed to the selected output");
							if (manager.isStreamMute(AudioManager.STREAM_MUSIC) ||
									manager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
								throw new IOException("Android media output became muted");
							routedId = actual.getId();
							if (!confirmed) {
								confirmed = true;
								result.report(id, "render-started", "");
							}
						}
						if (firstWrite > 0 && !confirmed && System.currentTimeMillis() -
								firstWrite > 1500)
							throw new IOException("Android render position did not advance");
					}
				} catch (Exception error) {
					// Errors after close() are not reported.
					if (!stopped)
						main.post(() -> fail(id, error));
				}
			}

			/**
			 * Synchronized and safe to repeat. Pause and flush discard buffered audio. The pump is
			 * interrupted and given up to 500 ms to finish before the track is released.
			 */
			@Override
			public synchronized void close() {
				if (stopped)
					return;
				stopped = true;
				queue.clear();
				try {
					track.pause();
					track.flush();
				} catch (Exception ignored) {}
				pump.interrupt();
				try {
					pump.join(500);
				} catch (InterruptedException interrupted) {}
				track.release();
			}
		}

}
