package com.ixledex.pipeline;

/** A pipeline step written in code: registered once, executed each time the pipeline reaches it. */
public interface ICommandPlugin {
	void register(PipelinePluginApi api);
	
	void unregister(PipelinePluginApi api);
	
	void execute(PipelinePluginApi api);
}
