/*
 * Stand-in for the phone's part in reading APK archives under Robolectric. The platform's own
 * parser and signature verifier run (PackageManager.getPackageArchiveInfo); two things of
 * Robolectric's are mended, as a phone behaves:
 * - MappedFile: the verifier digests the archive through a memory-mapped DirectByteBuffer, a JDK
 *   class the sandbox may not reach (IllegalAccessError); this reads the same bytes from the file.
 * - Signers: Robolectric's SigningInfo shadow answers only signers set on it by a test, so a parsed
 *   or installed package has none; this one lets SigningInfo answer from its SigningDetails.
 */
package com.galsaria.apk;

import android.content.pm.SigningInfo;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class ApkArchive {
  private ApkArchive() {}

  @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
  public static class MappedFile {
    @RealObject private Object real;

    /** Feeds [offset, offset + size) of this data source to the digester, as the mapped buffer would. */
    @Implementation
    protected void feedIntoDataDigester(
        @org.robolectric.annotation.ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
        throws IOException {
      FileDescriptor fd = ReflectionHelpers.getField(real, "mFd");
      long position = ReflectionHelpers.<Long>getField(real, "mFilePosition") + offset;
      ByteBuffer buffer = ByteBuffer.allocate(size);
      // A positional read leaves the descriptor's own position alone; the channel is not closed,
      // as the descriptor belongs to the caller.
      FileChannel channel = new FileInputStream(fd).getChannel();
      while (buffer.hasRemaining()) {
        if (channel.read(buffer, position + buffer.position()) < 0) {
          throw new IOException("Unexpected end of file");
        }
      }
      buffer.flip();
      ReflectionHelpers.callInstanceMethod(digester, "consume", ClassParameter.from(ByteBuffer.class, buffer));
    }
  }

  /** No methods: SigningInfo's own code runs, on the SigningDetails it was built with. */
  @Implements(SigningInfo.class)
  public static class Signers {}
}
