/*
 * Starts the endpoint's Receiver when the screen is created and keeps the receiver's local status
 * on screen. onCreate builds the audio side and the receiver, fills the output picker from the
 * devices the receiver reports, and wires each button to a receiver call through act. A refresh
 * task that posts itself again re-reads localStatus every second and renders it through show.
 * onDestroy stops that task before it closes the receiver and then the audio.
 */
package com.velronix.endpoint;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's start: runs the endpoint on its fixed port with the chosen
 * audio output, and shows its local controls and status.
 */
public final class MainActivity extends Activity {
		/** HTTPS port; discovery answers on the same number over UDP. */
		public static final int PORT = 43831;

		/**
		 * Lets button lambdas and method references such as receiver::openEnrollment throw checked
		 * exceptions, which act turns into text on the message line.
		 */
		private interface Action {
			void run() throws Exception;
		}

		private final Handler main = new Handler(Looper.getMainLooper());
		/**
		 * Output ids in the same order as the picker's labels, so a picker position indexes
		 * straight into this list.
		 */
		private final List<String> outputs = new ArrayList<>();
		private AndroidAudio audio;
		private Receiver receiver;
		private EditText name;
		private Spinner output;
		private TextView status;
		private TextView message;

		/**
		 * Renders the status, then posts itself again one second later on the main looper; the
		 * loop runs until onDestroy removes it.
		 */
		private final Runnable refresh = new Runnable() {
			@Override
			public void run() {
				show();
				main.postDelayed(this, 1000);
			}
		};

		@Override
		protected void onCreate(Bundle saved) {
			super.onCreate(saved);
			setContentView(R.layout.main);
			name = findViewById(R.id.name);
			output = findViewById(R.id.output);
			status = findViewById(R.id.status);
			message = findViewById(R.id.message);
			audio = new AndroidAudio(this);
			try {
				// Loopback and discovery are settings for a run off the phone.
				receiver = new Receiver(new File(getFilesDir(), "endpoint"), audio,
						getIntent().getBooleanExtra("loopbackAllowed", false));
				// Routes the audio side's results into the receiver before the receiver starts
				// serving.
				audio.setResult(receiver::result);
				receiver.start(null, PORT, getIntent().getBooleanExtra("discoverable", true));
				JSONObject local = receiver.localStatus();
				JSONArray devices = local.getJSONObject("audio").getJSONArray("devices");
				List<String> names = new ArrayList<>();
				// Each device fills outputs with its id and names with its label at the same
				// index, keeping the two lists aligned.
				for (int i = 0; i < devices.length(); i++) {
					outputs.add(devices.getJSONObject(i).getString("id"));
					names.add(devices.getJSONObject(i).getString("name"));
				}
				output.setAdapter(new ArrayAdapter<>(this,
						android.R.layout.simple_spinner_item, names));
				// indexOf gives -1 when the receiver's saved output is not among the devices, and
				// Math.max then falls back to the first entry.
				output.setSelection(Math.max(0, outputs.indexOf(receiver.output())));
				name.setText(local.getString("name"));
			} catch (Exception e) {
				// Any failure while starting aborts creation of the screen rather than leaving it
				// running with no receiver.
				throw new IllegalStateException(e);
			}
			findViewById(R.id.save).setOnClickListener(v -> act(() -> {
				// getSelectedItemPosition is -1 when nothing is selected, and an empty output id
				// is then sent to configure.
				int chosen = output.getSelectedItemPosition();
				receiver.configure(name.getText().toString(), chosen < 0 ? "" : outputs.get(chosen));
			}));
			findViewById(R.id.allow).setOnClickListener(v -> act(receiver::openEnrollment));
			findViewById(R.id.approve).setOnClickListener(v -> act(() -> {
				// With no pending request an empty server id is passed, so the receiver's own
				// refusal reaches the message line.
				JSONObject pending = receiver.localStatus().optJSONObject("pending");
				receiver.approve(pending == null ? "" : pending.getString("serverId"));
			}));
			findViewById(R.id.disconnect).setOnClickListener(v -> act(receiver::disconnect));
			findViewById(R.id.test).setOnClickListener(v -> act(receiver::test));
			refresh.run();
		}

		/**
		 * Clears the message on success or shows the thrown message, then redraws at once instead
		 * of waiting for the next tick.
		 */
		private void act(Action action) {
			try {
				action.run();
				message.setText("");
			} catch (Exception refused) {
				message.setText(refused.getMessage());
			}
			show();
		}

		private void show() {
			try {
				JSONObject local = receiver.localStatus();
				JSONObject sound = local.getJSONObject("audio");
				JSONObject pending = local.optJSONObject("pending");
				JSONArray commands = local.getJSONArray("commands");
				StringBuilder recent = new StringBuilder();
				// Walks the journal from its last entry to its first, so the last command in the
				// array is listed on top.
				for (int i = commands.length() - 1; i >= 0; i--) {
					JSONObject item = commands.getJSONObject(i);
					// optString yields an empty string for a command with no error, so a clean
					// line reads like "x: render-completed " with a trailing space.
					recent.append(item.getString("id")).append(": ").append(item.getString("state"))
							.append(' ').append(item.optString("error")).append('\n');
				}
				// The order of these arguments must match the placeholders in R.string.status.
				status.setText(getString(R.string.status, local.getString("name"),
						local.getString("outputId"), receiver.port(), local.getString("fingerprint"),
						local.getBoolean("serverApproved"), local.getBoolean("networkConnected"),
						local.getBoolean("enrollmentOpen"), pending == null ? getString(R.string.none)
						: pending.getString("name") + " (" + pending.getString("serverId") + ")",
						sound.getBoolean("deviceAvailable"), sound.getBoolean("playing"),
						sound.getBoolean("musicPlaying"), sound.getBoolean("muted"), sound.getString("error"),
						local.getString("lastError"), recent));
			} catch (Exception e) {
				// A status that cannot be read or formatted lands in the message line, and the
				// refresh loop keeps running.
				message.setText(e.getMessage());
			}
		}

		@Override
		protected void onDestroy() {
			// Removing the refresh first keeps show from running against a closed receiver.
			main.removeCallbacks(refresh);
			receiver.close();
			audio.close();
			super.onDestroy();
		}
}
