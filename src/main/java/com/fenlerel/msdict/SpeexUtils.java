package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays dictionary sounds: Ogg Speex streams are decoded with JSpeex into 16-bit PCM, which is
 * written (as little-endian bytes) to an AudioTrack whose buffer holds all of it, so the write does
 * not block.
 */
public class SpeexUtils {
    private static final String TAG = "SpeexUtils";

    /**
     * Decodes the Ogg Speex stream, starts a new AudioTrack and writes the PCM to it. The track
     * releases itself when it has played to the end. Returns null when the stream cannot be
     * decoded.
     */
    public static AudioTrack createAudioTrack(InputStream in) {
        short[] pcm;
        int sampleRate;
        int channels;
        try {
            OggPacketReader reader = new OggPacketReader(in);
            byte[] header = reader.nextPacket();
            // Speex header: "Speex   " then, little endian, the rate at 36, the mode at 40, the
            // channels at 48 and the frames per packet at 64.
            if (header == null || header.length < 68 || !new String(header, 0, 5, "US-ASCII").equals("Speex"))
                throw new IOException("not an Ogg Speex stream");
            sampleRate = readInt(header, 36);
            int mode = readInt(header, 40);
            channels = readInt(header, 48);
            int framesPerPacket = Math.max(1, readInt(header, 64));

            SpeexDecoder decoder = new SpeexDecoder();
            if (!decoder.init(mode, sampleRate, channels, false))
                throw new IOException("unsupported Speex mode " + mode);

            // The second packet holds the comments.
            reader.nextPacket();

            ShortBuffer out = new ShortBuffer();
            short[] frame = new short[sampleRate * channels * 2];
            byte[] packet;
            while ((packet = reader.nextPacket()) != null) {
                decoder.processData(packet, 0, packet.length);
                for (int i = 1; i < framesPerPacket; i++)
                    decoder.processData(false);
                int n = decoder.getProcessedData(frame, 0);
                out.append(frame, n);
            }
            pcm = out.toArray();
        } catch (IOException e) {
            Log.w(TAG, "cannot decode sound", e);
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }

        int channelConfig = channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int bufferBytes = Math.max(pcm.length * 2,
                AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT));
        final AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
                AudioFormat.ENCODING_PCM_16BIT, bufferBytes, AudioTrack.MODE_STREAM);
        int frames = pcm.length / channels;
        if (frames > 0) {
            track.setNotificationMarkerPosition(frames);
            track.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                @Override
                public void onMarkerReached(AudioTrack t) {
                    t.release();
                }

                @Override
                public void onPeriodicNotification(AudioTrack t) {
                }
            });
        }
        // The samples go to the track as 16-bit little-endian bytes.
        byte[] bytes = new byte[pcm.length * 2];
        for (int i = 0; i < pcm.length; i++) {
            bytes[2 * i] = (byte) pcm[i];
            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
        }
        track.play();
        track.write(bytes, 0, bytes.length);
        return track;
    }

    private static int readInt(byte[] b, int offset) {
        return (b[offset] & 0xff) | (b[offset + 1] & 0xff) << 8 | (b[offset + 2] & 0xff) << 16
                | (b[offset + 3] & 0xff) << 24;
    }

    // A growing array of samples.
    private static class ShortBuffer {
        private short[] data = new short[8192];
        private int size;

        void append(short[] samples, int count) {
            if (size + count > data.length) {
                short[] bigger = new short[Math.max(data.length * 2, size + count)];
                System.arraycopy(data, 0, bigger, 0, size);
                data = bigger;
            }
            System.arraycopy(samples, 0, data, size, count);
            size += count;
        }

        short[] toArray() {
            short[] result = new short[size];
            System.arraycopy(data, 0, result, 0, size);
            return result;
        }
    }

    /**
     * Reads the packets of an Ogg stream (one logical stream) in order. A packet may span
     * segments and pages; a segment shorter than 255 bytes ends it.
     */
    private static class OggPacketReader {
        private final InputStream in;
        private final ByteArrayOutputStream packet = new ByteArrayOutputStream();
        private byte[] segments = new byte[0];
        private int segmentIndex;
        private byte[] body = new byte[0];
        private int bodyOffset;

        OggPacketReader(InputStream in) {
            this.in = in;
        }

        // The next whole packet, or null at the end of the stream.
        byte[] nextPacket() throws IOException {
            packet.reset();
            while (true) {
                if (segmentIndex >= segments.length) {
                    if (!readPage())
                        return packet.size() > 0 ? packet.toByteArray() : null;
                    continue;
                }
                int length = segments[segmentIndex++] & 0xff;
                packet.write(body, bodyOffset, length);
                bodyOffset += length;
                if (length < 255)
                    return packet.toByteArray();
            }
        }

        private boolean readPage() throws IOException {
            byte[] header = new byte[27];
            int n = readFully(header, 27);
            if (n == 0)
                return false;
            if (n < 27 || header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S')
                throw new IOException("bad Ogg page");
            int count = header[26] & 0xff;
            segments = new byte[count];
            if (readFully(segments, count) < count)
                throw new IOException("truncated Ogg page");
            int bodyLength = 0;
            for (byte segment : segments)
                bodyLength += segment & 0xff;
            body = new byte[bodyLength];
            if (readFully(body, bodyLength) < bodyLength)
                throw new IOException("truncated Ogg page");
            segmentIndex = 0;
            bodyOffset = 0;
            return true;
        }

        private int readFully(byte[] buffer, int length) throws IOException {
            int total = 0;
            while (total < length) {
                int n = in.read(buffer, total, length - total);
                if (n < 0)
                    break;
                total += n;
            }
            return total;
        }
    }
}
