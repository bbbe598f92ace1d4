// The host's graphics for the app's package, in tests and in the start alike: real text widths,
// image types and pixels. One mode for all, since the engine's JNI library loads once per JVM.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.torrorel.browser;

import org.robolectric.annotation.GraphicsMode;
