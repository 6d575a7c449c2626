package com.ixledex.math;

public final class Mat4x4Array {
}
