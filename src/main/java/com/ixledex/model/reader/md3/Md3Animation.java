package com.ixledex.model.reader.md3;

/**
 * The animations of an MD3 player model, in the order of the lines of its animation.cfg, so the
 * ordinal of each is its line among the animation lines.
 */
public enum Md3Animation {
	BOTH_DEATH1, BOTH_DEAD1, BOTH_DEATH2, BOTH_DEAD2, BOTH_DEATH3, BOTH_DEAD3,
	TORSO_GESTURE, TORSO_ATTACK, TORSO_ATTACK2, TORSO_DROP, TORSO_RAISE, TORSO_STAND, TORSO_STAND2,
	LEGS_WALKCR, LEGS_WALK, LEGS_RUN, LEGS_BACK, LEGS_SWIM, LEGS_JUMP, LEGS_LAND, LEGS_JUMPB, LEGS_LANDB,
	LEGS_IDLE, LEGS_IDLECR, LEGS_TURN
}
