package com.ixledex.math;

public class Vec3i {
}
