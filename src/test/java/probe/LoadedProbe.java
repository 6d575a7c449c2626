package probe;

/** A class outside the engine that tells, by a system property, whether anything loaded it. */
public class LoadedProbe {
	static {
		System.setProperty("probe.loaded", "true");
	}
	
	public float value;
}
