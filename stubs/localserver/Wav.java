// Stands in for the audio side of the speech services the app calls: instead of a voice, the
// text-to-speech endpoints get a 16 kHz mono 16-bit WAV with a short tone per character, and the
// recognition endpoint gets the length and loudness of the recording it was sent (no recogniser).
package localserver;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class Wav {

    static final int RATE = 16000;
    private static final int SAMPLES_PER_CHARACTER = RATE / 10;
    private static final int MAX_CHARACTERS = 50;
    // samples no louder than this count as silence
    private static final int SILENCE = 64;

    /** 0.1 s of tone per character (a pause for a space), the pitch following the character. */
    static byte[] speak(String text) {
        // A real text-to-speech service speaks the whole text, but only the first 50 code points
        // are voiced here. Each one becomes 0.1 s of sine tone: for example, "a" (97) gives 300 +
        // (97 % 24) * 25 = 325 Hz.
        int[] characters = text.codePoints().limit(MAX_CHARACTERS).toArray();
        ByteBuffer pcm = ByteBuffer.allocate(characters.length * SAMPLES_PER_CHARACTER * 2)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int c : characters) {
            double frequency = 300 + (c % 24) * 25;
            for (int i = 0; i < SAMPLES_PER_CHARACTER; i++) {
                double sample = Character.isWhitespace(c) ? 0
                        : Math.sin(2 * Math.PI * frequency * i / RATE) * 8000;
                pcm.putShort((short) sample);
            }
        }
        return wav(pcm.array());
    }

    private static byte[] wav(byte[] pcm) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + pcm.length)
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(pcm.length);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header.array(), 0, 44);
        out.write(pcm, 0, pcm.length);
        return out.toByteArray();
    }

    /** What was heard: the seconds of sound, or 0 when there are no samples or all are silent. */
    static double soundSeconds(byte[] audio) {
        int rate = RATE;
        int channels = 1;
        int bits = 16;
        int start = 0;
        int length = audio.length;
        ByteBuffer buffer = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        if (audio.length >= 12 && "RIFF".equals(ascii(audio, 0)) && "WAVE".equals(ascii(audio, 8))) {
            length = 0;
            int position = 12;
            while (position + 8 <= audio.length) {
                String id = ascii(audio, position);
                int size = buffer.getInt(position + 4);
                int body = position + 8;
                if ("fmt ".equals(id) && body + 16 <= audio.length) {
                    channels = Math.max(1, buffer.getShort(body + 2));
                    rate = Math.max(1, buffer.getInt(body + 4));
                    bits = buffer.getShort(body + 14);
                } else if ("data".equals(id)) {
                    // a recording stopped before its header was patched says 0 or too much
                    start = body;
                    length = size <= 0 || size > audio.length - body ? audio.length - body : size;
                    break;
                }
                if (size < 0 || size > audio.length) {
                    break;
                }
                position = body + size + (size & 1);
            }
        }
        int sampleBytes = bits == 8 ? 1 : 2;
        boolean sound = false;
        for (int i = start; i + sampleBytes <= start + length && !sound; i += sampleBytes) {
            int sample = sampleBytes == 1 ? (audio[i] & 0xff) - 128 : buffer.getShort(i);
            sound = Math.abs(sample) > (sampleBytes == 1 ? 1 : SILENCE);
        }
        return sound ? (double) length / (rate * channels * sampleBytes) : 0;
    }

    private static String ascii(byte[] bytes, int offset) {
        return new String(bytes, offset, 4, StandardCharsets.US_ASCII);
    }
}
