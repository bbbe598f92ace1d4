// Stand-in for the host: Robolectric's Os.poll always answers 0. This shadow waits in real time
// and reports what ShadowPipe knows of each descriptor. Registering a shadow of Os replaces
// Robolectric's ShadowOs, so the calls that ShadowOs answers are handed on to it.
package com.torrorel.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(Os.class)
public class ShadowPoll {
    @Implementation
    protected static int poll(StructPollfd[] descriptors, int timeoutMs) throws ErrnoException {
        long deadline = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            int ready = 0;
            for (StructPollfd descriptor : descriptors) {
                descriptor.revents = ShadowPipe.events(descriptor.fd);
                if (descriptor.revents != 0) ready++;
            }
            if (ready > 0 || timeoutMs >= 0 && System.nanoTime() >= deadline) return ready;
            try {
                Thread.sleep(2);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new ErrnoException("poll", OsConstants.EINTR);
            }
        }
    }

    @Implementation
    protected static long sysconf(int name) {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
    }

    @Implementation
    protected static long lseek(FileDescriptor descriptor, long offset, int whence) throws ErrnoException {
        return ReflectionHelpers.callStaticMethod(ShadowOs.class, "lseek", ClassParameter.from(FileDescriptor.class, descriptor),
                ClassParameter.from(long.class, offset), ClassParameter.from(int.class, whence));
    }
}
