package com.ixledex.math;

public final class Vec3Array {
}
