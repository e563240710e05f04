/*
 * Stand-in for the native BASS_AAC add-on: decodes AAC in MP4 or M4A and in raw ADTS (.aac) to PCM
 * with jcodec, then keeps the stream as the BASS stand-in does. The BASS stand-in decodes .aac,
 * .m4a and .mp4 files here too, as BASS does with its add-ons loaded.
 */
package com.un4seen.bass;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.jcodec.codecs.aac.AACDecoder;
import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.io.ByteBufferSeekableByteChannel;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.AudioBuffer;
import org.jcodec.common.model.Packet;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;

import net.sourceforge.jaad.aac.AACException;

public class BASS_AAC {
	public static int BASS_AAC_StreamCreateFile(String file, long offset, long length, int flags) {
		return BASS.BASS_StreamCreateFile(file, offset, length, flags);
	}

	public static int BASS_MP4_StreamCreateFile(String file, long offset, long length, int flags) {
		return BASS.BASS_StreamCreateFile(file, offset, length, flags);
	}

	/**
	 * The whole file decoded to PCM: ADTS frames where it starts with their sync word, else MP4. A
	 * frame that the decoder can't read becomes silence as long as a decoded frame, as a player hides it.
	 */
	static AudioInputStream decode(String path) throws IOException, UnsupportedAudioFileException {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		ByteBuffer out = ByteBuffer.allocate(1 << 16);
		AudioBuffer decoded = null;
		try {
			ByteBuffer in = NIOUtils.fetchFromFile(new File(path));
			ADTSParser.Header header = ADTSParser.read(in.duplicate());
			AACDecoder decoder;
			List<ByteBuffer> frames = new ArrayList<ByteBuffer>();
			if (header != null) {
				decoder = new AACDecoder(ADTSParser.adtsToStreamInfo(header));
				while (in.hasRemaining() && (header = ADTSParser.read(in)) != null) {
					int size = header.getCrcAbsent() == 1 ? 7 : 9;
					NIOUtils.skip(in, size - 7);
					frames.add(NIOUtils.read(in, header.getSize() - size));
				}
			} else {
				DemuxerTrack track = MP4Demuxer.createMP4Demuxer(ByteBufferSeekableByteChannel.readFromByteBuffer(in))
						.getAudioTracks().get(0);
				decoder = new AACDecoder(track.getMeta().getCodecPrivate());
				Packet packet;
				while ((packet = track.nextFrame()) != null) {
					frames.add(packet.getData());
				}
			}
			int lost = 0; // unread frames since the last decoded one
			int frameBytes = 0;
			for (ByteBuffer frame : frames) {
				out.clear();
				try {
					decoded = decoder.decodeFrame(frame, out);
				} catch (AACException e) {
					lost++;
					continue;
				}
				byte[] data = NIOUtils.toArray(decoded.getData());
				frameBytes = data.length;
				pcm.write(new byte[lost * frameBytes]);
				pcm.write(data);
				lost = 0;
			}
			pcm.write(new byte[lost * frameBytes]);
		} catch (RuntimeException | IOException e) {
			throw new UnsupportedAudioFileException(path + ": " + e);
		}
		if (decoded == null) {
			throw new UnsupportedAudioFileException(path);
		}
		org.jcodec.common.AudioFormat f = decoded.getFormat();
		AudioFormat format = new AudioFormat(f.getSampleRate(), f.getSampleSizeInBits(), f.getChannels(),
				f.isSigned(), f.isBigEndian());
		return new AudioInputStream(new ByteArrayInputStream(pcm.toByteArray()), format,
				pcm.size() / format.getFrameSize());
	}
}
