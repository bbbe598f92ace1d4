// Stand-in for the host: Android's ParcelFileDescriptor.createPipe() gives a real pipe, while
// Robolectric's is a temp file read and written through two descriptors. This shadow records which
// two descriptors form a pipe, so that ShadowPoll can answer poll() as a pipe would.
package com.torrorel.host;

import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.util.ReflectionHelpers;

@Implements(ParcelFileDescriptor.class)
public class ShadowPipe extends ShadowParcelFileDescriptor {
    /** The read end's descriptor, to both ends. */
    private static final Map<FileDescriptor, ParcelFileDescriptor[]> PIPES = new ConcurrentHashMap<>();

    @Implementation
    protected static ParcelFileDescriptor[] createPipe() throws IOException {
        PIPES.keySet().removeIf(descriptor -> !descriptor.valid());
        ParcelFileDescriptor[] pipe = ShadowParcelFileDescriptor.createPipe();
        PIPES.put(pipe[0].getFileDescriptor(), pipe);
        return pipe;
    }

    /** The poll events of a descriptor: a pipe's read end is readable while the file holds unread
     *  bytes and hung up once its write end is closed; any other file is always readable. */
    static short events(FileDescriptor descriptor) {
        ParcelFileDescriptor[] pipe = PIPES.get(descriptor);
        if (pipe == null) return (short) OsConstants.POLLIN;
        try {
            RandomAccessFile reader = ReflectionHelpers.callInstanceMethod(Shadow.extract(pipe[0]), "getFile");
            if (reader.length() > reader.getFilePointer()) return (short) OsConstants.POLLIN;
            return pipe[1].getFileDescriptor().valid() ? 0 : (short) OsConstants.POLLHUP;
        } catch (IOException | RuntimeException closed) {
            return (short) OsConstants.POLLNVAL;
        }
    }
}
