package com.ixledex.pipeline;

/** Something a pipeline pass draws. */
public interface IPipelineRenderable {
}
