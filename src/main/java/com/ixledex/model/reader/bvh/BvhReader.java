/*
 * Parses a BVH motion file token by token, passing the top-level ROOT hierarchy and the MOTION
 * section to BvhLoader, which then builds the model. read registers the stream location as an
 * asset path and opens the tokenizer. It tracks bracket depth while scanning and closes the
 * tokenizer even on failure. Only after a successful scan does it build and post-process the
 * model.
 */
package com.ixledex.model.reader.bvh;

import com.ixledex.io.Stream;
import com.ixledex.model.Model;
import com.ixledex.model.reader.FileTokenizer;
import com.ixledex.model.reader.IModelReader;
import com.ixledex.model.reader.ModelReaderSettings;

import java.io.IOException;

import app.render.BvhLoader;

public class BvhReader implements IModelReader {
	
	public BvhReader() {
	}
	
	@Override
	public final void read(Model dest, ModelReaderSettings settings) throws IOException {
		Stream stream = settings.stream;
		dest.name = settings.getId();
		settings.registerPath(dest.assets, stream.getLocation());
		FileTokenizer tokenizer = new FileTokenizer(stream);
		tokenizer.open();
		settings.fireStreamAccess_(stream);
		BvhLoader loader = new BvhLoader();
		try {
			// Bracket nesting depth; sections are only recognized at the top level
			int depth = 0;
			while (tokenizer.hasMoreTokens()) {
				String token = tokenizer.nextString();
				if (token.equals("#")) {
					tokenizer.ignoreLine();
					continue;
				}
				if (token.equals("{")) {
					depth++;
					continue;
				}
				if (token.equals("}")) {
					// A closing bracket with no matching opener drives depth below zero and aborts
					// the read.
					if (--depth < 0) {
						throw new IOException("Non closing bracket");
					}
					continue;
				}
				if (depth == 0) {
					if ("ROOT".equals(token)) {
						// The token after ROOT is the joint name, and the null parent marks this
						// joint as the hierarchy root.
						loader.readJoint(tokenizer, null, tokenizer.nextString(), false);
						continue;
					}
					if ("MOTION".equals(token)) {
						loader.readMotion(tokenizer);
					}
				}
			}
		} finally {
			tokenizer.close();
		}
		// Building runs only after the scan loop finishes, so a parse exception skips both
		// building and post-processing.
		loader.buildModel(dest, settings);
		settings.postProcess(dest);
	}
	
	@Override
	public final boolean isSupported(ModelReaderSettings settings) {
		return "bvh".equalsIgnoreCase(settings.getFormatExtension());
	}
}
