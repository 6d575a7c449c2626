package com.ixledex.visibility;

public interface ILod extends IBoundable {
	/** Distance covered by each level of detail. */
	float getLodDistance();

	int getNumLodLevels();

	int getLodLevel();

	void setLodLevel(int lodLevel);
}
