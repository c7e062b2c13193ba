/*
 * Streams decoded audio through an OpenAL source using three rotating buffers. Either
 * stop(looping) or seek starts playback: startPlayback fills all three buffers from the decoder,
 * queues them and plays. After that, update must be called repeatedly to unqueue processed
 * buffers, add their duration to elapsed, refill and requeue them, and restart the source if it
 * has stalled. finished starts true and becomes true again once no buffer can be refilled, and
 * while it is true update does nothing.
 */
package app.linkage;

import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.OpenALException;

public class StreamingSource {
   private IntBuffer bufferIds;
   private int sourceId;
   private String label;
   private URL url;
   private IntBuffer scratchIds;
   /**
    * Counts the buffers still holding data; startPlayback sets it to 3, and update lowers it for
    * each buffer that cannot be refilled.
    */
   private int queued;
   private AudioDecoder decoder;
   private byte[] readBuffer;
   private ByteBuffer byteBuffer;
   private float gain;
   /**
    * Seconds of audio consumed before the buffers now queued, which is why getOffset adds OpenAL's
    * offset within the queue; closeStream resets it to zero.
    */
   private float elapsed;
   private boolean finished;
   private boolean looping;
   /**
    * 0x14000 equals 81920 bytes, the size the constructors give readBuffer and byteBuffer.
    */
   private static final int BUFFER_SIZE = 0x14000;
   public static final int BUFFER_COUNT = 3;

   public float getOffset() {
      // 4132 = AL_SEC_OFFSET
      return this.elapsed + AL10.alGetSourcef(this.sourceId, 4132);
   }

   /**
    * Reads up to one chunk from the decoder into bufferId as 16-bit PCM. Returns false at the end
    * of the stream when not looping, on an IOException, or when OpenAL rejects the data.
    */
   public boolean fillBuffer(int bufferId) {
      try {
         int read = this.decoder.read(this.readBuffer);
         if (read == -1) {
            // When looping, the stream is closed, which resets elapsed, and the fill is retried on
            // the same buffer; true is returned whatever the retry yields.
            if (this.looping) {
               this.closeStream();
               this.fillBuffer(bufferId);
               return true;
            }

            this.finished = true;
            return false;
         }

         // The direct buffer is cleared before the copy and flipped after it, so OpenAL sees
         // exactly the bytes read, starting at position 0.
         this.byteBuffer.clear();
         this.byteBuffer.put(this.readBuffer, 0, read);
         this.byteBuffer.flip();
         // 4355 = AL_FORMAT_STEREO16, 4353 = AL_FORMAT_MONO16
         int format = this.decoder.getChannels() > 1 ? 4355 : 4353;

         try {
            AL10.alBufferData(bufferId, format, this.byteBuffer, this.decoder.getSampleRate());
            return true;
         } catch (OpenALException e) {
            Log.logError("Failed to loop buffer: " + bufferId + " " + format + " " + read + " " + this.decoder.getSampleRate(), e);
            return false;
         }
      } catch (IOException e) {
         Log.logException(e);
         return false;
      }
   }

   public StreamingSource(int sourceId, String label) {
      this.scratchIds = BufferUtils.createIntBuffer(1);
      this.readBuffer = new byte[81920];
      // Starting as finished keeps update from doing anything before stop or seek begins playback.
      this.finished = true;
      this.byteBuffer = BufferUtils.createByteBuffer(81920);
      this.sourceId = sourceId;
      this.label = label;
      this.bufferIds = BufferUtils.createIntBuffer(3);
      AL10.alGenBuffers(this.bufferIds);
   }

   public StreamingSource(int sourceId, URL url) {
      this.scratchIds = BufferUtils.createIntBuffer(1);
      this.readBuffer = new byte[81920];
      this.finished = true;
      this.byteBuffer = BufferUtils.createByteBuffer(81920);
      this.sourceId = sourceId;
      this.url = url;
      this.bufferIds = BufferUtils.createIntBuffer(3);
      AL10.alGenBuffers(this.bufferIds);
   }

   public String getName() {
      return this.url == null ? this.label : this.url.toString();
   }

   /**
    * Drains every buffer still queued on the source. It is called after alSourceStop, when all
    * queued buffers count as processed, so each unqueue succeeds; the returned ids are discarded.
    */
   private void unqueueProcessed() {
      IntBuffer buffer = BufferUtils.createIntBuffer(1);

      // 4117 = AL_BUFFERS_QUEUED
      for(int count = AL10.alGetSourcei(this.sourceId, 4117); count > 0; --count) {
         AL10.alSourceUnqueueBuffers(this.sourceId, buffer);
      }

   }

   private void closeStream() throws IOException {
      if (this.decoder != null) {
         this.decoder.close();
      }

      this.elapsed = 0.0F;
   }

   public boolean isFinished() {
      return this.finished;
   }

   /**
    * Restarts output with the given looping mode: it closes the stream, marks playback unfinished,
    * stops the source, drops its queued buffers and then queues freshly filled ones.
    */
   public void stop(boolean looping) throws IOException {
      this.looping = looping;
      this.closeStream();
      this.finished = false;
      AL10.alSourceStop(this.sourceId);
      this.unqueueProcessed();
      this.startPlayback();
   }

   public boolean seek(float position) {
      try {
         // Seeking backwards closes the stream, so skipping counts from an elapsed time of zero;
         // seeking forwards skips on from the current elapsed time.
         if (this.getOffset() > position) {
            this.closeStream();
         }

         float sampleRate = this.decoder.getSampleRate();
         // bytes per frame of 16-bit samples
         float frameSize = this.decoder.getChannels() > 1 ? 4.0F : 2.0F;

         // Decoded chunks are discarded until elapsed reaches the target position; for example, a
         // stereo 44100 Hz chunk of 81920 bytes adds 81920 / 4 / 44100, about 0.46 s.
         while(this.elapsed < position) {
            int read;
            if ((read = this.decoder.read(this.readBuffer)) != -1) {
               this.elapsed += (float)read / frameSize / sampleRate;
            } else {
               // Reaching the end before the target position makes the seek fail in both modes;
               // looping only closes the stream instead of marking playback finished.
               if (this.looping) {
                  this.closeStream();
                  return false;
               }

               this.finished = true;
               return false;
            }
         }

         this.startPlayback();
         return true;
      } catch (IOException e) {
         Log.logException(e);
         return false;
      }
   }

   /**
    * The stored value takes effect only at the next startPlayback.
    */
   public void setGain(float gain) {
      this.gain = gain;
   }

   public void update() {
      if (this.finished) {
         return;
      }

      float sampleRate = this.decoder.getSampleRate();
      float frameSize = this.decoder.getChannels() > 1 ? 4.0F : 2.0F;

      // 4118 = AL_BUFFERS_PROCESSED
      for(int processed = AL10.alGetSourcei(this.sourceId, 4118); processed > 0; --processed) {
         this.scratchIds.clear();
         AL10.alSourceUnqueueBuffers(this.sourceId, this.scratchIds);
         int bufferId = this.scratchIds.get(0);
         // 8196 = AL_SIZE
         float seconds = (float)AL10.alGetBufferi(bufferId, 8196) / frameSize / sampleRate;

         this.elapsed += seconds;
         // A buffer that cannot be refilled is not requeued, and finished is set once all three
         // buffers are used up.
         if (!this.fillBuffer(bufferId)) {
            --this.queued;
            if (this.queued == 0) {
               this.finished = true;
            }
            continue;
         }

         AL10.alSourceQueueBuffers(this.sourceId, this.scratchIds);
      }

      // 4112 = AL_SOURCE_STATE, 4114 = AL_PLAYING
      int state = AL10.alGetSourcei(this.sourceId, 4112);

      // Restarts the source if it has stopped, for example after its queued data ran out between
      // two updates.
      if (state != 4114) {
         AL10.alSourcePlay(this.sourceId);
      }

   }

   /**
    * Turns off OpenAL looping so that buffers keep being processed and refilled, applies the
    * stored gain value, then fills, queues and plays all three buffers; queued is set to 3 even
    * when some fills fail.
    */
   private void startPlayback() {
      // 4103 = AL_LOOPING, 4099 = AL_PITCH
      AL10.alSourcei(this.sourceId, 4103, 0);
      AL10.alSourcef(this.sourceId, 4099, this.gain);
      this.queued = 3;

      for(int index = 0; index < 3; ++index) {
         this.fillBuffer(this.bufferIds.get(index));
      }

      AL10.alSourceQueueBuffers(this.sourceId, this.bufferIds);
      AL10.alSourcePlay(this.sourceId);
   }
}
