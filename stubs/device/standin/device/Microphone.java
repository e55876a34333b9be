/*
 * Stand-in for the phone's microphone (part of the device): a recorder of the app gets silence at the pace a real
 * microphone delivers it (its sample rate and sample size), so a loop that records and sends audio runs at the speed
 * of speech instead of as fast as the host can go.
 */
package standin.device;

import android.media.AudioFormat;
import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

public final class Microphone {
    private Microphone() {}

    /** Plugs the microphone in for the running app (Robolectric unplugs it after each test). */
    public static void plugIn() {
        ShadowAudioRecord.setSourceProvider(recorder -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                pace(recorder, sizeInBytes);
                Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
                return sizeInBytes;
            }

            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                pace(recorder, sizeInShorts * 2);
                Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 0);
                return sizeInShorts;
            }
        });
    }

    /** Waits as long as the recorder takes to fill that many bytes. */
    private static void pace(AudioRecord recorder, int bytes) {
        int bytesPerSecond = recorder.getSampleRate() * recorder.getChannelCount()
                * (recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2);
        try {
            Thread.sleep(Math.max(1, bytes * 1000L / Math.max(1, bytesPerSecond)));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
