package com.ixledex.pipeline;

/** A sequence of commands and plugins that renders a frame. */
public final class Pipeline {
}
