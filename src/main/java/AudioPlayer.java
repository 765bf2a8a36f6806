/*
 * Plays game tracks through MMAPI Players, one Player per archive entry. init sizes the per-track
 * tables, load reads a track's bytes through GameCanvas.readEntry and builds a prefetched Player
 * chosen by the header magic, and play starts a track on a channel with a loop count and volume.
 * isPlaying checks both the Player's state and a clock end. That end comes from a MIDI length
 * parsed here, so a track still ends on time when the Player's state never changes. init must run
 * before load or play, and all state is static.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The game's track player. Each track is one entry of the "/15" archive and gets one Player;
 * play puts a track on a channel. Every method swallows its exceptions, so a machine without an
 * audio device runs the game in silence.
 */
final class AudioPlayer {

    // The game plays everything on channel 0.
    private static final int CHANNELS = 1;

    /**
     * True once load has run for a track, even when no Player could be made.
     */
    private static boolean[] loaded;
    // The bytes of each track, kept to build the Player again once it is closed (some players
    // close themselves when a track ends).
    private static byte[][] data;
    // The Player of each track; null for an empty or unknown entry, which is silence.
    private static Player[] players;
    // The length of each track in ms, or -1 when it is not known.
    private static long[] lengths;
    /**
     * The Player assigned to each channel; stop clears the slot.
     */
    private static final Player[] channels = new Player[CHANNELS];
    // When what plays on each channel ends. A player that cannot reach an audio device (as in
    // the emulator without one) stays STARTED for ever, so its end is taken from the track's
    // length; otherwise the game's rule that music is not cut by effects would mute every effect.
    private static final long[] ends = new long[CHANNELS];

    private AudioPlayer() {
    }

    /** Makes room for the given number of tracks. A second call keeps the tracks already loaded. */
    static void init(int slots) {
        try {
            // Only the first call allocates, so the slot count of later calls is ignored.
            if (players == null) {
                loaded = new boolean[slots];
                data = new byte[slots][];
                players = new Player[slots];
                lengths = new long[slots];
            }
        } catch (Throwable e) {
        }
    }

    /** Sets the level (0..100) of what plays now. */
    static void setVolume(int level) {
        try {
            for (int ch = 0; ch < CHANNELS; ch++) {
                setLevel(channels[ch], level);
            }
        } catch (Throwable e) {
        }
    }

    static boolean isLoaded(int track) {
        try {
            // An index out of range, or a call before init, falls to the catch and reports false.
            return loaded[track];
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Reads entry {@code track} of the archive {@code res}, which GameCanvas has already opened,
     * and prepares its Player. A track is read once, even when it turns out silent.
     */
    static void load(String res, int track, boolean b) {
        try {
            data[track] = GameCanvas.readEntry(track);
            loaded[track] = true;
            // Only MIDI data gets a length; any other sound keeps -1, so its end is never timed.
            lengths[track] = startsWith(data[track], "MThd") ? midiLength(data[track]) : -1;
            players[track] = create(data[track]);
        } catch (Throwable e) {
        }
    }

    /** Plays a track on a channel; loops 0 repeats it until stopped. */
    static void play(int channel, int track, int loops, int volume, byte priority) {
        try {
            stop(channel);
            Player player = players[track];
            // A closed Player is rebuilt from the kept bytes before it plays.
            if (player != null && player.getState() == Player.CLOSED) {
                player = players[track] = create(data[track]);
            }
            if (player == null) {
                return;
            }
            // Loop count -1 is MMAPI's endless play.
            player.setLoopCount(loops == 0 ? -1 : loops);
            setLevel(player, volume);
            // Rewinds, so a replay starts from the beginning.
            player.setMediaTime(0);
            player.start();
            channels[channel] = player;
            // A 4000 ms track played twice ends at now + 8000. Endless play or an unknown length
            // never ends by clock, so only the Player state decides.
            ends[channel] = loops == 0 || lengths[track] < 0 ? Long.MAX_VALUE
                    : System.currentTimeMillis() + lengths[track] * loops;
            System.out.println("AudioPlayer: play track " + track);
        } catch (Throwable e) {
        }
    }

    static void stop(int channel) {
        try {
            Player player = channels[channel];
            channels[channel] = null;
            // Only a started Player is stopped; it stays prefetched for the next play.
            if (player != null && player.getState() == Player.STARTED) {
                player.stop();
            }
        } catch (Throwable e) {
        }
    }

    static boolean isPlaying(int channel) {
        try {
            return channels[channel] != null && channels[channel].getState() == Player.STARTED
                    && System.currentTimeMillis() < ends[channel];
        } catch (Throwable e) {
            return false;
        }
    }

    /** Runs once a frame; the players need no work between frames. */
    static void tick() {
    }

    // Builds a prefetched Player for the bytes, or returns null when they are not a known sound.
    private static Player create(byte[] bytes) throws Exception {
        String type;
        if (startsWith(bytes, "MThd")) {
            type = "audio/midi";
        } else if (startsWith(bytes, "RIFF")) {
            type = "audio/x-wav";
        } else if (startsWith(bytes, "#!AMR")) {
            type = "audio/amr";
        } else {
            return null;
        }
        // Realizing and prefetching at load leaves start little to do when play is called.
        Player player = Manager.createPlayer(new ByteArrayInputStream(bytes), type);
        player.realize();
        player.prefetch();
        return player;
    }

    // The playing time of a standard MIDI file in ms (the longest track), or -1 when it cannot be
    // read. Tempo changes count from where they stand in the track.
    private static long midiLength(byte[] b) {
        try {
            // Header bytes 12..13 give ticks per quarter note. Zero, or the high bit set (SMPTE
            // timing), yields -1.
            int division = ((b[12] & 0xFF) << 8) | (b[13] & 0xFF);
            if (division == 0 || division >= 0x8000) {
                return -1;
            }
            long longest = 0;
            // Walks chunks of an 8-byte header (type, big-endian length) plus body and keeps the
            // longest playing time among them.
            for (int pos = 14; pos + 8 <= b.length; pos += 8 + readInt(b, pos + 4)) {
                int end = pos + 8 + readInt(b, pos + 4);
                long us = 0;
                // The tempo is 500000 µs per quarter note until a tempo event changes it.
                int tempo = 500000;
                int status = 0;
                at = pos + 8;
                while (at < end) {
                    // Delta ticks times tempo over division: delta 960 at tempo 500000 and
                    // division 480 adds 1,000,000 µs.
                    us += (long) readVar(b) * tempo / division;
                    // A data byte here means running status: the previous status byte applies
                    // again.
                    if ((b[at] & 0x80) != 0) {
                        status = b[at++] & 0xFF;
                    }
                    if (status == 0xFF) {
                        int type = b[at++] & 0xFF;
                        int length = readVar(b);
                        // Meta type 0x51 carries a new tempo as 3 big-endian bytes of µs per
                        // quarter note.
                        if (type == 0x51) {
                            tempo = ((b[at] & 0xFF) << 16) | ((b[at + 1] & 0xFF) << 8) | (b[at + 2] & 0xFF);
                        }
                        at += length;
                    } else if (status == 0xF0 || status == 0xF7) {
                        at += readVar(b);
                    } else {
                        // Status 0xC0..0xDF takes one data byte; other channel messages take two.
                        at += (status & 0xE0) == 0xC0 ? 1 : 2;
                    }
                }
                longest = Math.max(longest, us);
            }
            // Microseconds to milliseconds.
            return longest / 1000;
        } catch (Throwable e) {
            return -1;
        }
    }

    // Read position of readVar.
    private static int at;

    /**
     * Reads a variable-length number (7 bits per byte, high bit set means more follow) at at and
     * advances at: bytes 0x81 0x00 give 128.
     */
    private static int readVar(byte[] b) {
        int value = 0;
        int c;
        do {
            c = b[at++] & 0xFF;
            value = (value << 7) | (c & 0x7F);
        } while ((c & 0x80) != 0);
        return value;
    }

    private static int readInt(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 24) | ((b[pos + 1] & 0xFF) << 16) | ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
    }

    private static boolean startsWith(byte[] bytes, String magic) {
        // Compares the first bytes with the characters; a shorter array never matches.
        if (bytes.length < magic.length()) {
            return false;
        }
        for (int i = 0; i < magic.length(); i++) {
            if (bytes[i] != magic.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static void setLevel(Player player, int level) {
        if (player != null) {
            // With no VolumeControl, the Player keeps its current level.
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(level);
            }
        }
    }
}
