package com.torrorel.browser;

// The binder interface that RendererService serves and EngineRepository calls.
interface IRenderer {
    ParcelFileDescriptor render(in byte[] html, int viewport);
}
