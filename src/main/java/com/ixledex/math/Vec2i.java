package com.ixledex.math;

public class Vec2i {
}
