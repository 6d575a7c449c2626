package com.ixledex.math;

public final class Vec2Array {
}
