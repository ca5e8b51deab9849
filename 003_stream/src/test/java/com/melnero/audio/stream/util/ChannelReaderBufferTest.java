package com.melnero.audio.stream.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnero.audio.stream.tcp.AudioControl;
import com.melnero.audio.stream.tcp.AudioControlEcho;
import com.melnero.audio.stream.tcp.AudioControlFactory;
import com.melnero.audio.stream.tcp.AudioControlKeepAlive;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

class ChannelReaderBufferTest {

  @Test
  void everyMessageOfOneReadIsQueued() throws Exception {
    try (ServerSocketChannel server = ServerSocketChannel.open()
        .bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        SocketChannel client = SocketChannel.open(server.getLocalAddress());
        SocketChannel accepted = server.accept()) {
      AudioControl end = new AudioControlEcho("closed");
      AudioControl keepAlive = new AudioControlKeepAlive();
      ByteBuffer both = ByteBuffer.allocate(512);
      // Both messages go out in a single write, so a single read can carry both. The buffer must
      // split them at the terminator.
      both.put(end.getBuff()).put(keepAlive.getBuff()).flip();
      client.write(both);

      ChannelReaderBuffer crb = new ChannelReaderBuffer(16384, (char) AudioControlFactory.TERMINATOR);
      int read = 0;
      // TCP may hand the bytes over in several reads, so reading continues until every written
      // byte has come in.
      while (read < both.limit()) {
        read += crb.readFrom(accepted);
      }
      assertEquals(end, AudioControlFactory.fromBuffer(crb.pollMessage().getByteBuffer()));
      assertEquals(keepAlive, AudioControlFactory.fromBuffer(crb.pollMessage().getByteBuffer()));
      // Nothing may be left queued after the two messages.
      assertNull(crb.pollMessage());
    }
  }
}
