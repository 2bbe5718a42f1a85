/*
 * Wraps one streaming AudioTrack. init builds it, start and resume play it, write feeds it each
 * frame's samples, pause holds it and release frees it. Every method except the constructor and
 * the two volume setters uses track, so init must run first. Mute and the two gains are kept apart
 * and combined only in applyGain, so unmuting brings the last balance back. setVolume and
 * setStreamVolume change the device's music stream, not the track.
 */
package com.cyderel.retrobox.emu;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.cyderel.retrobox.EmuRouter;

/**
 * Plays the core's sound: 16-bit stereo on the music stream at the core's sample rate. The delay
 * class sizes the track buffer (LOW 1x, NORMAL 2x, HIGH 4x the device minimum).
 */
public class AudioOutput {

    public enum Delay {
        LOW, NORMAL, HIGH
    }

    private final AudioManager audioManager;
    private final Delay delay;
    private AudioTrack track;
    private boolean paused;
    private boolean mute;
    private float gainLeft = 1.0f;
    private float gainRight = 1.0f;
    /**
     * The emulation speed factor; above 1.0, write switches to non-blocking.
     */
    private double speed = 1.0;

    public AudioOutput(AudioManager audioManager, Delay delay) {
        this.audioManager = audioManager;
        this.delay = delay;
    }

    /**
     * Creates the track at EmuRouter.getSoundRate(). The core must be loaded first.
     */
    public void init() {
        int rate = EmuRouter.getSoundRate();
        // The smallest buffer in bytes for this rate and format. The delay factor multiplies it,
        // so HIGH leaves four times the room of LOW at the cost of more latency.
        int minSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        int factor;
        switch (delay) {
            case LOW:
                factor = 1;
                break;
            case HIGH:
                factor = 4;
                break;
            case NORMAL:
            default:
                factor = 2;
                break;
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, minSize * factor, AudioTrack.MODE_STREAM);
    }

    public void setMute(boolean mute) {
        this.mute = mute;
        applyGain();
    }

    /**
     * Left and right balance in percent: 100/100 plays both channels at full level.
     */
    public void setGain(int left, int right) {
        gainLeft = left / 100f;
        gainRight = right / 100f;
        applyGain();
    }

    /**
     * Sets the device's music volume to this fraction of its maximum: 0.5 of 15 gives 7.
     */
    public void setVolume(float volume) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        setStreamVolume((int) (max * volume));
    }

    /**
     * Sets the device's music volume to this raw step.
     */
    public void setStreamVolume(int volume) {
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    public void start() {
        resume();
    }

    public boolean isPaused() {
        return paused;
    }

    public void pause() {
        track.pause();
        paused = true;
    }

    public void resume() {
        track.play();
        paused = false;
    }

    /**
     * Writes one frame of sound: the first frameSamples shorts of buf (left and right
     * interleaved). In fast forward the write never blocks, so the sound device does not hold the
     * loop back.
     */
    public void write(short[] buf, int frameSamples) {
        if (speed > 1.0) {
            track.write(buf, 0, frameSamples, AudioTrack.WRITE_NON_BLOCKING);
        } else {
            // A blocking write waits until the track has room, which paces the loop to the sound
            // rate at normal speed.
            track.write(buf, 0, frameSamples);
        }
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void release() {
        track.release();
    }

    private void applyGain() {
        // Mute overrides the gains without changing them, so after setGain(80, 100) a later
        // setMute(false) plays 0.8 and 1.0 again.
        track.setStereoVolume(mute ? 0f : gainLeft, mute ? 0f : gainRight);
    }
}
